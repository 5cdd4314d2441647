package com.raltafen.clm.atmp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The example's sample inputs, and reading back the PDFs, for the tests.
 */
public final class TestData {

	private TestData() {
	}

	/** The example's parameters, pointed at the given server URL. */
	public static Map<String, String> parameters(String url) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("example/data/atmp.properties"))) {
			properties.load(in);
		}
		Map<String, String> parameters = new HashMap<String, String>();
		properties.stringPropertyNames().forEach(key -> parameters.put(key, properties.getProperty(key)));
		parameters.put(ATMPParameters.ATMP_SERVER_URL, url);
		return parameters;
	}

	/** The example's certificate, changed by the edit. */
	public static String certificate(Consumer<ObjectNode> edit) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = (ObjectNode) mapper.readTree(
				new String(Files.readAllBytes(Paths.get("example/data/certificat-at.json")), StandardCharsets.UTF_8));
		edit.accept(node);
		return mapper.writeValueAsString(node);
	}

	/** Page count of a PDF. */
	public static int pages(byte[] pdf) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return document.getNumberOfPages();
		}
	}

	/** Value of a form field of a PDF, null when the field is absent. */
	public static String field(byte[] pdf, String name) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			return document.getDocumentCatalog().getAcroForm().getField(name) == null ? null
					: document.getDocumentCatalog().getAcroForm().getField(name).getValueAsString();
		}
	}
}

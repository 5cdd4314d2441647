/*
 * Command-line driver for the ATMP client. It picks one of three client calls from the first
 * argument and stores each PDF byte array the call returns as a file in the output directory. main
 * checks the argument count, takes the client from its factory, and for send and papier reads the
 * parameters (a UTF-8 properties file) and the certificate (UTF-8 JSON text). It then either
 * prints the error fields and exits with status 1, or hands each PDF to write.
 */
package com.raltafen.clm.atmp.example;

import com.raltafen.clm.atmp.ATMPClient;
import com.raltafen.clm.atmp.ATMPResponse;

import fr.cnamts.yt.service.CreerFluxATMPResponse;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Example caller of the ATMP client, doing the practice program's part:
 * <ul>
 * <li>{@code send PARAMS CERTIFICATE.json OUTDIR}: sends the certificate, writes the three PDFs;</li>
 * <li>{@code papier PARAMS CERTIFICATE.json OUTDIR}: writes the paper form;</li>
 * <li>{@code accuse RESPONSE.xml OUTDIR}: reads a recorded answer, writes its acknowledgement.</li>
 * </ul>
 */
public final class ATMPExample {

	private ATMPExample() {
	}

	/**
	 * @param args
	 *            the command and its arguments
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// accuse needs 3 arguments (command, answer, output directory) and the others need 4. For
		// example, ["send","p","c"] has 3 arguments but is not accuse, so the usage is printed;
		// ["accuse","r.xml","out"] passes.
		if (args.length < 3 || (!"accuse".equals(args[0]) && args.length < 4)) {
			System.err.println("usage: send|papier PARAMS CERTIFICATE.json OUTDIR | accuse RESPONSE.xml OUTDIR");
			// Status 2 marks bad usage, apart from status 1 for an error answer.
			System.exit(2);
		}
		ATMPClient client = ATMPClient.Factory.getInstance();
		if ("accuse".equals(args[0])) {
			// The accuse path has no parameters file, so its output directory is args[2], and its
			// answer's error fields are not checked.
			CreerFluxATMPResponse answer = client.acquerirLesDroitsHomologation(args[1]);
			write(args[2], "accuseDepot.pdf", client.creerAccuseDepot(answer.getCreerZipCertificatMedicalATMPReturn()));
			return;
		}
		Map<String, String> parameters = load(args[1]);
		String certificate = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
		// Any command other than send that gets here goes to the paper form, including an unknown
		// word.
		ATMPResponse response = "send".equals(args[0]) ? client.acquerirLesDroits(parameters, certificate)
				: client.creerCerfaCircuitPapier(parameters, certificate);
		// A non-null error message alone decides failure; the codes are printed as they are, even
		// when null.
		if (response.getErreurMessage() != null) {
			System.out.println("erreur: " + response.getErreurMessage() + " | code: " + response.getErreurCode()
					+ " | detail: " + response.getErreurDetailCode() + " " + response.getErreurDetailLabel());
			System.exit(1);
		}
		if ("send".equals(args[0])) {
			// The reference is printed before any PDF is written.
			System.out.println("reference: "
					+ response.getCreerFluxATMPResponse().getCreerZipCertificatMedicalATMPReturn().getIdentification());
			write(args[3], "accuseDepot.pdf", response.getAccuseDepot());
			write(args[3], "donneesTeletransmises.pdf", response.getDonneesTeletransmises());
			write(args[3], "formulairePS.pdf", response.getFormulairePS());
		} else {
			write(args[3], "cerfaCircuitPapier.pdf", response.getCerfaCircuitPapier());
		}
	}

	/**
	 * Copies the properties into a plain map. Properties.load keeps the last value of a key
	 * written twice, and stringPropertyNames gives only String keys and values.
	 */
	private static Map<String, String> load(String file) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		Map<String, String> parameters = new HashMap<String, String>();
		properties.stringPropertyNames().forEach(key -> parameters.put(key, properties.getProperty(key)));
		return parameters;
	}

	private static void write(String dir, String name, byte[] pdf) throws IOException {
		Path path = Paths.get(dir, name);
		// The parent is dir itself, so the output directory is created when missing, and a file
		// already there is overwritten.
		Files.createDirectories(path.getParent());
		Files.write(path, pdf);
		System.out.println("written: " + new File(path.toString()).getAbsolutePath());
	}
}

package com.raltafen.clm.tools.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * PDF helpers on PDFBox: filling an AcroForm, keeping some pages, joining documents.
 * Input streams are read fully and closed; output streams are written but left open.
 * An {@link IOException} is rethrown as an {@link UncheckedIOException}.
 */
public final class PdfUtil {

	private static final Logger LOGGER = Logger.getLogger(PdfUtil.class);

	private PdfUtil() {
	}

	/**
	 * Fills the form fields of a PDF. Fields stay fields (no flattening).
	 *
	 * @param in     the PDF model
	 * @param out    where the filled PDF is written
	 * @param fields values by field name; null values and names without a field in the model are skipped
	 */
	public static void fillForm(InputStream in, OutputStream out, Map<String, String> fields) {
		try (InputStream input = in; PDDocument doc = PDDocument.load(input)) {
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form != null) {
				for (Map.Entry<String, String> entry : fields.entrySet()) {
					PDField field = form.getField(entry.getKey());
					if (field == null) {
						LOGGER.debug("No field " + entry.getKey() + " in the PDF model");
					} else if (entry.getValue() != null) {
						field.setValue(entry.getValue());
					}
				}
			}
			doc.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Keeps only the given pages, in the given order. Form fields of the removed pages are
	 * removed from the form.
	 *
	 * @param in    the PDF
	 * @param out   where the result is written
	 * @param pages 1-based page numbers, each listed at most once
	 */
	public static void selectPages(InputStream in, OutputStream out, Integer... pages) {
		try (InputStream input = in; PDDocument doc = PDDocument.load(input)) {
			PDPageTree tree = doc.getPages();
			List<PDPage> kept = new ArrayList<PDPage>();
			for (Integer page : pages) {
				kept.add(tree.get(page - 1));
			}
			for (int i = tree.getCount() - 1; i >= 0; i--) {
				tree.remove(i);
			}
			Set<COSDictionary> widgets = new HashSet<COSDictionary>();
			for (PDPage page : kept) {
				tree.add(page);
				for (PDAnnotation annotation : page.getAnnotations()) {
					widgets.add(annotation.getCOSObject());
				}
			}
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form != null) {
				List<PDField> fields = new ArrayList<PDField>();
				for (PDField field : form.getFields()) {
					if (isOnPages(field, widgets)) {
						fields.add(field);
					}
				}
				form.setFields(fields);
			}
			doc.save(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Joins documents, in order, into one.
	 *
	 * @param out where the joined PDF is written
	 * @param ins the PDFs to join
	 */
	public static void concat(OutputStream out, InputStream[] ins) {
		PDFMergerUtility merger = new PDFMergerUtility();
		for (InputStream in : ins) {
			merger.addSource(in);
		}
		merger.setDestinationStream(out);
		try {
			merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			for (InputStream in : ins) {
				try {
					in.close();
				} catch (IOException e) {
					LOGGER.warn("Could not close a PDF input stream", e);
				}
			}
		}
	}

	/**
	 * Tells whether a field has a widget among the given annotations.
	 */
	private static boolean isOnPages(PDField field, Set<COSDictionary> widgets) {
		if (field instanceof PDTerminalField) {
			for (PDAnnotationWidget widget : ((PDTerminalField) field).getWidgets()) {
				if (widgets.contains(widget.getCOSObject())) {
					return true;
				}
			}
			return false;
		}
		for (PDField child : ((PDNonTerminalField) field).getChildren()) {
			if (isOnPages(child, widgets)) {
				return true;
			}
		}
		return false;
	}
}

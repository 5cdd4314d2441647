package com.raltafen.clm.atmp.cerfa;

import com.raltafen.clm.tools.pdf.PdfUtil;

import ir.si_accusedepotatmp.AccuseDepotATMP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Accusé de dépôt d'un certificat médical AT/MP.
 */
public class CreateAccuseDepot {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern uses
	 * the default locale, so the full month name (MMMM) follows it. The output is day, month name,
	 * year, "à", then hours:minutes.
	 */
	private static final ThreadLocal<DateFormat> DF_LONG = new ThreadLocal<DateFormat>() {
		protected DateFormat initialValue() {
			return new SimpleDateFormat("dd MMMM yyyy \u00e0 HH:mm");
		}
	};
	private static final ThreadLocal<DateFormat> DF_GREGORIAN = new ThreadLocal<DateFormat>() {
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
	};

	private static final String ACCUSE_DEPOT_FORM = "models/ACCUSE_DE_DEPOT_DU_CERTIFICAT_MEDICAL.pdf";

	private static final String REFERENCE = "REFERENCE";
	private static final String NATURE_TYPE = "NATURE_TYPE";
	private static final String DATE_DEPOT = "DATE_DEPOT";
	private static final String DATE_ARRET = "DATE_AT";
	private static final String NIR = "NIR";
	private static final String NOM_PRENOM_ASSURE = "NOM_PRENOM_ASSURE";

	/**
	 * Générer l'accusé de dépôt d'un certificat médical AT/MP (en utilisant PDF Forms).
	 *
	 * @param os               Stream résultat où est écrit le PDF de l'accusé.
	 * @param accuseDepotATMP  Objet SOAP de l'accusé de dépôt.
	 * @throws ParseException  si une date n'est pas au format attendu.
	 */
	public void createAccuseDepot(OutputStream os, AccuseDepotATMP accuseDepotATMP) throws ParseException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		Map<String, String> pdfFields = new HashMap<String, String>();
		/* accuseDepotATMP.getIdentification() => REFERENCE
		 * Nature + Type => NATURE_TYPE
		 * Date Dépôt => DATE_DEPOT
		 * [Début Arrêt] + [Fin Arrêt] => DATE_AT 
		 * Num Sécu Ass => NIR
		 * [Nom Assuré] + [Prénom Assuré] => NOM_PRENOM_ASSURE 
		 */
		pdfFields.put(REFERENCE, accuseDepotATMP.getIdentification());
		// StringUtils.join renders a null element as an empty string, so a missing type still
		// yields the nature followed by " - ".
		pdfFields.put(NATURE_TYPE, StringUtils.join(new String[] { accuseDepotATMP.getNature(), accuseDepotATMP.getType() }," - "));
		// The deposit date must start with yyyy-MM-dd'T'HH:mm:ss, or a ParseException is thrown.
		// parse reads from the beginning and ignores any trailing text such as fractional seconds
		// or a zone suffix.
		pdfFields.put(DATE_DEPOT, DF_LONG.get().format(DF_GREGORIAN.get().parse(accuseDepotATMP.getDateDepot())));
		// DATE_AT is filled only when both ends of the stoppage are present; otherwise the form
		// field is left as the model has it.
		if (accuseDepotATMP.getDateDebut()!=null && accuseDepotATMP.getDateFin()!=null) {
			pdfFields.put(DATE_ARRET, StringUtils.join(new String[] { convertToFrDate(accuseDepotATMP.getDateDebut()), convertToFrDate(accuseDepotATMP.getDateFin()) }," - "));	
		}
		pdfFields.put(NIR, accuseDepotATMP.getNir());
		pdfFields.put(NOM_PRENOM_ASSURE, StringUtils.join(new String[] { accuseDepotATMP.getNomFamille(), accuseDepotATMP.getPrenom() }, " "));
		
		// The form is filled into a memory buffer, which is then passed to concat as a
		// one-document list to write the output.
		PdfUtil.fillForm(CreateAccuseDepot.class.getClassLoader().getResourceAsStream(ACCUSE_DEPOT_FORM), baos, pdfFields);
		PdfUtil.concat(os, new InputStream[] { new ByteArrayInputStream(baos.toByteArray()) });
	}
	
	/**
	 * Reorders yyyy-MM-dd into dd/MM/yyyy. The formatters are created per call, so nothing is
	 * shared between threads.
	 */
	private String convertToFrDate(String sUsDate) throws ParseException {
		DateFormat frFormat = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat usFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date usDate = usFormat.parse(sUsDate);
		
		return frFormat.format(usDate);
	}
	
}

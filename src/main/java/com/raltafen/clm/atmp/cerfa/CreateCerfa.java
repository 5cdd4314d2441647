/*
 * Turns a certificate given as a JSON string into PDF output for three uses: the paper-circuit
 * CERFA, the teletransmission copies with their notice, and the PS copy. Each public entry point
 * builds the form-field map with CerfaFields.soap2pdf from the current CNAMContextHolder context's
 * parameters and that string. It then reads the same string with Jackson into the certificate
 * type, whose nature and work-stoppage list pick the template and pages. createCerfa and
 * createCerfaTeletransmission fill templates loaded from the classpath with PdfUtil and write the
 * result to the caller's stream.
 */
package com.raltafen.clm.atmp.cerfa;

import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;

import com.raltafen.clm.cnam.core.CNAMContextHolder;
import com.raltafen.clm.tools.pdf.PdfUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * CERFA du certificat médical AT/MP : circuit papier, exemplaires télétransmis et exemplaire PS.
 */
public class CreateCerfa {
	/**
	 * Paper-circuit template. The page list passed with it depends on whether a work stoppage is
	 * present.
	 */
	private static final String CERFA_FORM_CIRCUIT_PAPIER = "models/Cerfa-S6909d.pdf";

    /**
     * Each copy exists in an AT and an MP variant, and the certificate's nature decides which one
     * is used. The employer pair is used only when there is a work stoppage.
     */
    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_VICTIME_AT = "models/Exemplaire-FO-ASSURE-AT-v6.pdf"; 
    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_VICTIME_MP = "models/Exemplaire-FO-ASSURE-MP-v6.pdf";
    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_EMPLOYEUR_AT = "models/Exemplaire-FO-EMPLOYEUR-AT-v6.pdf";
    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_EMPLOYEUR_MP = "models/Exemplaire-FO-EMPLOYEUR-MP-v6.pdf";

    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_PS_AT = "models/Exemplaire-FO-PS-AT-v6.pdf";
    private static final String DONNEES_TRANSMISES_EXEMPLAIRE_PS_MP = "models/Exemplaire-FO-PS-MP-v6.pdf";
    
    /**
     * Notice placed first, ahead of the filled copies, in the teletransmission output.
     */
    private static final String NOTICE_TELETRANSMISSION_AT = "models/notice_teletransmission_CM_AT.pdf";
    private static final String NOTICE_TELETRANSMISSION_MP = "models/notice_teletransmission_CM_MP.pdf";
    
    /**
     * Writes the paper-circuit CERFA. Unlike the other entry points, it reshapes the date fields
     * first, so it can fail with ParseException when one does not match dd/MM/yyyy.
     */
    public static void createCerfaImpressionCircuitPapier(OutputStream os, String sCertificatMedicalATMPSECertificatMedicalATMP) throws IOException, ParseException {
        
        Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters(), sCertificatMedicalATMPSECertificatMedicalATMP);

        // Dates de la map reformatées de dd/MM/yyyy en ddMMyyyy
        DateFormat slashedFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat compactFormat = new SimpleDateFormat("ddMMyyyy");

        // Any key containing DATE but not LETTRES is treated as a date, so soap2pdf must give
        // every such key a dd/MM/yyyy value. The value is rewritten in place through the entry,
        // which changes no keys and so is allowed during iteration. Slashes are dropped and the
        // day-month-year order is kept.
        for (Map.Entry<String, String> entry : pdfFields.entrySet()) {
            if(entry.getKey().contains("DATE") && !entry.getKey().contains("LETTRES")){
                Date date = slashedFormat.parse(entry.getValue());
                entry.setValue(compactFormat.format(date));
            }
        }

        // The field map above and this object come from the same JSON string. The object is read
        // only to pick the page list.
        CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP = 
        	new ObjectMapper().readValue(sCertificatMedicalATMPSECertificatMedicalATMP, CertificatMedicalATMPSECertificatMedicalATMP.class);
        
        // With at least one work stoppage, page 5 is added, giving pages 1 to 5 instead of 1 to 4.
        if(isATorTL(certificatMedicalATMPSECertificatMedicalATMP)) {
        	createCerfa(os, pdfFields, CERFA_FORM_CIRCUIT_PAPIER, 1, 2, 3, 4, 5);
        } else {
        	createCerfa(os, pdfFields, CERFA_FORM_CIRCUIT_PAPIER, 1, 2, 3, 4);
        }
        
    }
    
    /**
     * Dates are left here as soap2pdf returns them. Unlike the paper-circuit path, no reformatting
     * is done.
     */
    public static void createCerfaImpressionTeletransmission(OutputStream os, String sCertificatMedicalATMPSECertificatMedicalATMP) throws IOException {
      
        Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters(),  sCertificatMedicalATMPSECertificatMedicalATMP);
        
        CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP = 
        	new ObjectMapper().readValue(sCertificatMedicalATMPSECertificatMedicalATMP, CertificatMedicalATMPSECertificatMedicalATMP.class);
        
        // The employer models are chosen for this call alone. When there is no arretDeTravail
        // entry, null makes createCerfaTeletransmission output only the notice and the victim copy.
        String modelEmployeurAT;
        String modelEmployeurMP;
        if(!isATorTL(certificatMedicalATMPSECertificatMedicalATMP)) {
        	modelEmployeurAT = null;
        	modelEmployeurMP = null;
        } else {
        	modelEmployeurAT = DONNEES_TRANSMISES_EXEMPLAIRE_EMPLOYEUR_AT;
        	modelEmployeurMP = DONNEES_TRANSMISES_EXEMPLAIRE_EMPLOYEUR_MP;
        }

        // A nature other than exactly AT or MP matches neither branch, so the method returns
        // without writing anything to os.
        if(isAT(certificatMedicalATMPSECertificatMedicalATMP)) {
        	createCerfaTeletransmission(os, pdfFields, DONNEES_TRANSMISES_EXEMPLAIRE_VICTIME_AT, modelEmployeurAT, NOTICE_TELETRANSMISSION_AT);
        } else if(isMP(certificatMedicalATMPSECertificatMedicalATMP)) {
        	createCerfaTeletransmission(os, pdfFields, DONNEES_TRANSMISES_EXEMPLAIRE_VICTIME_MP, modelEmployeurMP, NOTICE_TELETRANSMISSION_MP);
        }
        
    }
    
    /**
     * Writes page 1 of the PS template for the matching nature, and nothing for any other nature.
     */
    public static void createCerfaPS(OutputStream os, String sCertificatMedicalATMPSECertificatMedicalATMP) throws IOException {
    	
        Map<String, String> pdfFields = CerfaFields.soap2pdf(CNAMContextHolder.currentContext().getParameters(), sCertificatMedicalATMPSECertificatMedicalATMP);

        CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP = 
        	new ObjectMapper().readValue(sCertificatMedicalATMPSECertificatMedicalATMP, CertificatMedicalATMPSECertificatMedicalATMP.class);
                
        if (isAT(certificatMedicalATMPSECertificatMedicalATMP)) {
        	createCerfa(os, pdfFields, DONNEES_TRANSMISES_EXEMPLAIRE_PS_AT, 1);
        } else if(isMP(certificatMedicalATMPSECertificatMedicalATMP)) {
        	createCerfa(os, pdfFields, DONNEES_TRANSMISES_EXEMPLAIRE_PS_MP, 1);
        }
    }
    
	/**
	 * Fills the classpath model in memory, keeps only the listed pages through
	 * PdfUtil.selectPages, then passes that single document to PdfUtil.concat to write it to os.
	 * Each step buffers the whole PDF in a byte array.
	 */
	public static void createCerfa(OutputStream os, Map<String, String> pdfFields, String model, Integer... pages) {
		ByteArrayOutputStream filledForm = new ByteArrayOutputStream();
        PdfUtil.fillForm(CreateCerfa.class.getClassLoader().getResourceAsStream(model), filledForm, pdfFields);
        
        ByteArrayOutputStream selectedPages = new ByteArrayOutputStream();
        PdfUtil.selectPages(new ByteArrayInputStream(filledForm.toByteArray()), selectedPages, pages);
        
        PdfUtil.concat(os, new InputStream[]{new ByteArrayInputStream(selectedPages.toByteArray())});		
	}

	/**
	 * Output order is the notice, then the victim copy, then the employer copy when modelEmployeur
	 * is not null. The notice is copied as stored, while both copies are filled from the same
	 * field map.
	 */
	public static void createCerfaTeletransmission(OutputStream os, Map<String, String> pdfFields, String modelVictime, String modelEmployeur, String notice) {
		ByteArrayOutputStream victimCopy = new ByteArrayOutputStream();
        PdfUtil.fillForm(CreateCerfa.class.getClassLoader().getResourceAsStream(modelVictime), victimCopy, pdfFields);
        
        if (modelEmployeur==null){
            PdfUtil.concat(os, new InputStream[]{
            		CreateCerfa.class.getClassLoader().getResourceAsStream(notice),
            		new ByteArrayInputStream(victimCopy.toByteArray())
            		});
        } else {
        	ByteArrayOutputStream employerCopy = new ByteArrayOutputStream();
            PdfUtil.fillForm(CreateCerfa.class.getClassLoader().getResourceAsStream(modelEmployeur), employerCopy, pdfFields);
            
            PdfUtil.concat(os, new InputStream[]{
            		CreateCerfa.class.getClassLoader().getResourceAsStream(notice),
            		new ByteArrayInputStream(victimCopy.toByteArray()),
            		new ByteArrayInputStream(employerCopy.toByteArray()), 
            		});
        	
        }
		
	}
	
	/**
	 * The nature is compared case-sensitively with the exact code.
	 */
	private static boolean isAT(CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP) {
		// A null nature makes this call throw NullPointerException instead of returning false.
		return certificatMedicalATMPSECertificatMedicalATMP.getNature().equals("AT");
	}
	
	private static boolean isMP(CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP) {
		return certificatMedicalATMPSECertificatMedicalATMP.getNature().equals("MP");
	}
	
	private static boolean isATorTL(CertificatMedicalATMPSECertificatMedicalATMP certificatMedicalATMPSECertificatMedicalATMP) {
		// True whenever the work-stoppage list has at least one entry, whatever the nature.
		// getAssure() and its list must not be null.
		return certificatMedicalATMPSECertificatMedicalATMP.getAssure().getArretDeTravail().size() >= 1;
	}
}

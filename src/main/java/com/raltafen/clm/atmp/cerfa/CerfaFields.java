/*
 * Turns a medical AT/MP certificate, given as JSON, into a flat map from string keys to the text
 * values used to fill a form. soap2pdf parses the JSON with Jackson, then reads the certificate's
 * sections in a fixed order: insurer, insured person and address, nature, employer, findings,
 * care, work stoppages, outings, final evaluation, prescriber and transmission. Each value is
 * stored under one of the key constants, mostly only when its source is present. A later put can
 * replace an earlier one under the same key. Every date goes through convertXmlGregorianToString
 * with one of the two shared static formats, and only two values come from the soapFields map.
 */
package com.raltafen.clm.atmp.cerfa;

import cmatmp.domaine_certifmedicalatmp.AdresseCompleteSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.ArretDeTravailSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.EmployeurSECertificatMedicalATMP;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public class CerfaFields {

    /**
     * Numeric day/month/year pattern, used for every date key except DATE_ARRET_TRAVAIL_LETTRES.
     */
    private static final DateFormat DF = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Long French form with the weekday and month spelled out, used only for
     * DATE_ARRET_TRAVAIL_LETTRES. SimpleDateFormat holds mutable state, so this shared instance
     * and DF are only used inside the synchronized block of the converter.
     */
    private static final DateFormat DF_LETTERS = new SimpleDateFormat("EEEEE dd MMMMM yyyy", new Locale("fr", "FR"));
    /**
     * String.split takes a regular expression, so the pipe must be escaped. A bare "|" would match
     * the empty string and split between every character.
     */
    private static final String PIPE_SEPARATOR = "\\|";

    /**
     * Values stored under NUM_ORG_INTER_REGIME, chosen from the prefix of the insurer's ORGIR
     * code.
     */
    public static final String NUM_ORG_INTER_REGIME_GENERAL = "RG";
    public static final String NUM_ORG_INTER_REGIME_AGRICOLE = "MSA";
    public static final String NUM_ORG_INTER_REGIME_AUTRE = "AUTRE";

    /**
     * Key names of the returned map. Constants ending in _OUI or _NON are values stored under
     * their matching _CHECK or plain key, not keys themselves.
     */
    public static final String TYPE_CERTIFICAT_MEDICAL = "TYPE";
    public static final String NUM_ORG_INTER_REGIME = "REGIME";
    public static final String NUM_ORG_INTER_REGIME_AUTRE_LIBELLE = "REGIME_LIBELLE_AUTRE";
    public static final String NOM_ASSURE = "NOM_ASSURE";
    public static final String PRENOM_ASSURE = "PRENOM_ASSURE";
    public static final String CODE_ACCES_ASSURE = "CODE_ACCES_ASSURE";
    public static final String BATIMENT = "BATIMENT_ASSURE";
    public static final String ESCALIER_ASSURE = "ESCALIER_ASSURE";
    public static final String ETAGE_ASSURE = "ETAGE_ASSURE";
    public static final String APPARTEMENT = "APPARTEMENT_ASSURE";
    public static final String ADRESSE_ASSURE = "ADRESSE_ASSURE";
    public static final String LOCALITE_ASSURE = "VILLE_ASSURE";
    public static final String CODE_POSTAL_ASSURE = "CP_ASSURE";
    public static final String TELEPHONE_ASSURE = "TELEPHONE_ASSURE";
    public static final String NATURE_ATMP = "NATURE";
    public static final String DATE_AT_MP = "DATE_ACCIDENT";
    public static final String NIR_ASSURE = "NIR";
    public static final String CLE_NIR_ASSURE = "CLE_NIR";
    public static final String PRESENTATION_FEUILLE = "PRESENTATION_FEUILLE";
    public static final String PRESENTATION_FEUILLE_OUI = "OUI";
    public static final String PRESENTATION_FEUILLE_NON = "NON";
    public static final String RAISON_SOCIALE_EMPLOYEUR = "RAISON_SOCIALE_EMPLOYEUR";
    public static final String ADRESSE_EMPLOYEUR = "ADRESSE_EMPLOYEUR";
    public static final String TELEPHONE_EMPLOYEUR = "TELEPHONE_EMPLOYEUR";
    public static final String COURRIEL_EMPLOYEUR = "COURRIEL_EMPLOYEUR";
    public static final String CONSTATATIONS = "CONSTATATIONS_DETAILLEES";
    public static final String SOINS_CHECK = "SOINS";
    public static final String SOINS_OUI = "OUI";
    public static final String DATE_SOINS = "DATE_SOINS";
    public static final String ARRET_TRAVAIL = "ARRET_TRAVAIL";
    public static final String ARRET_TRAVAIL_OUI = "OUI";
    public static final String DATE_ARRET_TRAVAIL = "DATE_ARRET_TRAVAIL";
    public static final String DATE_ARRET_TRAVAIL_LETTRES = "DATE_ARRET_TRAVAIL_LETTRES";
    public static final String SORTIES_AUTORISEES_CHECK = "SORTIES_STANDARD";
    public static final String SORTIES_AUTORISEES_OUI = "OUI";
    public static final String SORTIES_AUTORISEES_NON = "NON";
    public static final String DATE_DEBUT_SORTIES_AUTORISEES = "DATE_SORTIES_STANDARD";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK = "SORTIES_EXCEPTIONNELLES";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_OUI = "OUI";
    public static final String ELEMENTS_JUSTIFIANT_SORTIES_SANS_RETRICT_HORAIRES = "ELEMENTS_ORDRE_MEDICAL";
    public static final String DATE_DEBUT_SORTIES_EXCEPTIONNELLES = "DATE_SORTIES_EXCEPTIONNELLES";
    public static final String SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON = "NON";
    public static final String TRAVAIL_LEGER_CHECK = "TRAVAIL_LEGER";
    public static final String TRAVAIL_LEGER_OUI = "OUI";
    public static final String DATE_DEBUT_TRAVAIL_LEGER = "DATE_DEBUT_TRAVAIL_LEGER";
    public static final String DATE_FIN_TRAVAIL_LEGER = "DATE_FIN_TRAVAIL_LEGER";
    public static final String DATE_REPRISE_TRAVAIL_TEMPS_COMPLET = "DATE_DEBUT_REPRISE_TRAVAIL";
    public static final String CONSTAT = "CONCLUSION";
    /**
     * A prefix, not a whole key: the constat digit is appended, so constat "2" gives the key
     * "DATE_GUERISON_2".
     */
    public static final String DATE_GUERISON_OU_CONSOLIDATION = "DATE_GUERISON_";
    public static final String PRATICIEN = "IDENTIFICATION_PRATICIEN";
    public static final String RPPS = "IDENTIFIANT_PRATICIEN";
    public static final String STRUCTURE = "IDENTIFICATION_STRUCTURE";
    public static final String IDENTITE_STRUCTURE = "IDENTIFIANT_STRUCTURE";
    public static final String ACCEPTATION_TRANSMISSION_CERTIFICAT_ELECTRONIQUE_CHECK = "CONDITIONS_TRANSMISSION";
    public static final String ACCEPTATION_TRANSMISSION_CERTIFICAT_ELECTRONIQUE_OUI = "OUI";
    public static final String DATE_TRANSMISSION = "DATE_TRANSMISSION";
    public static final String LOGICIEL = "LOGICIEL";

    /**
     * soapFields is only read for the NIR key and the software name. certificatJson must parse to
     * a certificate whose type, insurer, insured person, nature and prescriber are non-null,
     * because they are dereferenced without checks. Malformed JSON raises IOException from
     * Jackson. Keys whose source is missing are usually left out, but a few puts can store a null
     * value.
     */
    public static Map<String, String> soap2pdf(Map<String, String> soapFields, String certificatJson) throws IOException {
        Map<String, String> pdfFields = new HashMap<String, String>();

        // A new ObjectMapper is built on each call, and JSON properties are bound to the
        // certificate type's bean properties.
        CertificatMedicalATMPSECertificatMedicalATMP certificat = new ObjectMapper().readValue(certificatJson, CertificatMedicalATMPSECertificatMedicalATMP.class);

        // String.matches must match the whole string, so only the single letters F, I, P or R are
        // copied. Any other type leaves TYPE unset.
        if (certificat.getType().matches("F|I|P|R")) {
            pdfFields.put(TYPE_CERTIFICAT_MEDICAL, certificat.getType());
        }

        // A code starting "01" gives RG and one starting "02" gives MSA. Any other code, for
        // example "03...", gives AUTRE and also stores the raw code as its label.
        if (certificat.getAssureur().getORGIR() != null) {
            if (certificat.getAssureur().getORGIR().startsWith("01")) {
                pdfFields.put(NUM_ORG_INTER_REGIME, NUM_ORG_INTER_REGIME_GENERAL); // Régime général
            } else if (certificat.getAssureur().getORGIR().startsWith("02")) {
                pdfFields.put(NUM_ORG_INTER_REGIME, NUM_ORG_INTER_REGIME_AGRICOLE); // MSA
            } else {
                pdfFields.put(NUM_ORG_INTER_REGIME, NUM_ORG_INTER_REGIME_AUTRE); // Autre
                pdfFields.put(NUM_ORG_INTER_REGIME_AUTRE_LIBELLE, certificat.getAssureur().getORGIR());
            }
        }

        if (certificat.getAssure().getNIR() != null) {
            pdfFields.put(NIR_ASSURE, certificat.getAssure().getNIR());
            // The key comes from soapFields. If that entry is absent, HashMap stores a null value
            // under CLE_NIR.
            pdfFields.put(CLE_NIR_ASSURE, soapFields.get("contratAMO.matriculeAssure.cle"));
        }

        // When the family name is set and differs from the usage name, both are joined with a
        // space if both exist, e.g. "X" and "Y" give "X Y". Otherwise the family name is used
        // alone. When the family name is null or equals the usage name, the usage name is used.
        if ((certificat.getAssure().getNomFamille() != null) && (certificat.getAssure().getNomFamille().equals(certificat.getAssure().getNomUsage()) == false)) {
            if ((certificat.getAssure().getNomFamille() != null) && (certificat.getAssure().getNomUsage() != null)) {
                String concatNomsAssure = StringUtils.join(new String[] { certificat.getAssure().getNomFamille(), certificat.getAssure().getNomUsage() }, " ");
                pdfFields.put(NOM_ASSURE, concatNomsAssure);
            } else if (certificat.getAssure().getNomFamille() != null) {
                pdfFields.put(NOM_ASSURE, certificat.getAssure().getNomFamille());
            }
        } else {
            pdfFields.put(NOM_ASSURE, certificat.getAssure().getNomUsage());
        }

        pdfFields.put(PRENOM_ASSURE, certificat.getAssure().getPrenom());

        if (certificat.getAssure().getAdresse() != null) {
            pdfFields.put(ADRESSE_ASSURE, certificat.getAssure().getAdresse().getNomVoie());
            pdfFields.put(CODE_POSTAL_ASSURE, certificat.getAssure().getAdresse().getCodePostal());
            pdfFields.put(LOCALITE_ASSURE, certificat.getAssure().getAdresse().getLocalite());

            // The complement holds pipe-separated parts: building first, access code second. A
            // lone "|" means both are empty and is skipped. split drops trailing empty strings, so
            // "B2|" yields only BATIMENT, while "|1234" yields an empty BATIMENT and the code
            // "1234".
            if ((certificat.getAssure().getAdresse().getComplement() != null) && (certificat.getAssure().getAdresse().getComplement().equals("|") == false)) {
                String complement = certificat.getAssure().getAdresse().getComplement();
                String[] complements = complement.split(PIPE_SEPARATOR);

                if (complements.length >= 1) {
                    pdfFields.put(BATIMENT, complements[0]);
                }

                if (complements.length >= 2) {
                    pdfFields.put(CODE_ACCES_ASSURE, complements[1]);
                }
            }

            // The delivery point holds up to three pipe-separated parts: staircase, floor and
            // apartment. "||" means all are empty and is skipped. Trailing empty parts are dropped
            // by split, so "A|3|" sets only the staircase and the floor.
            if ((certificat.getAssure().getAdresse().getPointRemise() != null) && (certificat.getAssure().getAdresse().getPointRemise().equals("||") == false)) {
                String pointRemise = certificat.getAssure().getAdresse().getPointRemise();
                String[] pointRemises = pointRemise.split(PIPE_SEPARATOR);

                if (pointRemises.length >= 1) {
                    pdfFields.put(ESCALIER_ASSURE, pointRemises[0]);
                }

                if (pointRemises.length >= 2) {
                    pdfFields.put(ETAGE_ASSURE, pointRemises[1]);
                }

                if (pointRemises.length >= 3) {
                    pdfFields.put(APPARTEMENT, pointRemises[2]);
                }
            }
        }

        if (certificat.getAssure().getTelephone() != null) {
            pdfFields.put(TELEPHONE_ASSURE, certificat.getAssure().getTelephone().getNumero());
        }

        // Only the exact values MP or AT are copied. Anything else leaves NATURE unset.
        if (certificat.getNature().matches("MP|AT")) {
            pdfFields.put(NATURE_ATMP, certificat.getNature());
        }

        // "O" maps to OUI and "N" maps to NON. Any other value leaves the key unset.
        if (certificat.getJustification() != null) {
            if (certificat.getJustification().equals("O")) {
                pdfFields.put(PRESENTATION_FEUILLE, PRESENTATION_FEUILLE_OUI);
            } else if (certificat.getJustification().equals("N")) {
                pdfFields.put(PRESENTATION_FEUILLE, PRESENTATION_FEUILLE_NON);
            }
        }

        if (certificat.getEmployeur() != null) {
            EmployeurSECertificatMedicalATMP employer = certificat.getEmployeur();
            if (employer.getRaisonSociale() != null) {
                pdfFields.put(RAISON_SOCIALE_EMPLOYEUR, employer.getRaisonSociale());
            }

            if (employer.getAdresse() != null) {
                AdresseCompleteSECertificatMedicalATMP employerAddress = employer.getAdresse();
                // StringUtils.join turns null elements into empty strings. A missing postcode
                // therefore leaves two adjacent spaces between line and locality.
                String concatAdresseEmployeur = StringUtils.join(new String[] { employerAddress.getLigne(), employerAddress.getCodePostal(), employerAddress.getLocalite() }, " ");
                pdfFields.put(ADRESSE_EMPLOYEUR, concatAdresseEmployeur);
            }

            if (employer.getTelephone() != null) {
                pdfFields.put(TELEPHONE_EMPLOYEUR, employer.getTelephone().getNumero());
            }

            if (employer.getEmail() != null) {
                // The email text is read through the email object's getNumero accessor.
                pdfFields.put(COURRIEL_EMPLOYEUR, employer.getEmail().getNumero());
            }
        }

        if (certificat.getDetailConstatation() != null) {
            if (certificat.getDetailConstatation().getConstatations() != null) {
                pdfFields.put(CONSTATATIONS, certificat.getDetailConstatation().getConstatations());
            }

            // The accident date is taken from the findings section and formatted with DF.
            if (certificat.getDetailConstatation().getDate() != null) {
                pdfFields.put(DATE_AT_MP, convertXmlGregorianToString(certificat.getDetailConstatation().getDate(), DF));
            }
        }

        // The care box is ticked only when both start and end dates exist. Even then, only the end
        // date is written.
        if ((certificat.getTraitMedical() != null) && (certificat.getTraitMedical().getDateDebutSoins() != null) && (certificat.getTraitMedical().getDateFinSoins() != null)) {
            pdfFields.put(SOINS_CHECK, SOINS_OUI);
            pdfFields.put(DATE_SOINS, convertXmlGregorianToString(certificat.getTraitMedical().getDateFinSoins(), DF));
        }

        if (certificat.getAssure().getArretDeTravail() != null) {
            // Entries are read in list order. Type C sets the stoppage box and its end date, and
            // type L sets the light-work fields. Other types are ignored. With several entries of
            // one type, the last one's dates win.
            for (ArretDeTravailSECertificatMedicalATMP at : certificat.getAssure().getArretDeTravail()) {
                if (at.getType().equals("C")) {
                    pdfFields.put(ARRET_TRAVAIL, ARRET_TRAVAIL_OUI);
                    if (at.getDateFin() != null) {
                        pdfFields.put(DATE_ARRET_TRAVAIL, convertXmlGregorianToString(at.getDateFin(), DF));
                        // The same end date is written twice: once numerically and once spelled
                        // out in French.
                        pdfFields.put(DATE_ARRET_TRAVAIL_LETTRES, convertXmlGregorianToString(at.getDateFin(), DF_LETTERS));
                    }
                } else if (at.getType().equals("L")) {
                    if (at.getDateFin() != null) {
                        pdfFields.put(TRAVAIL_LEGER_CHECK, TRAVAIL_LEGER_OUI);
                        // The start date is written only when present.
                        if (at.getDateDebut() != null) {
                            pdfFields.put(DATE_DEBUT_TRAVAIL_LEGER, convertXmlGregorianToString(at.getDateDebut(), DF));
                        }
                        pdfFields.put(DATE_FIN_TRAVAIL_LEGER, convertXmlGregorianToString(at.getDateFin(), DF));
                    }
                }
            }

            // Standard outings are read only when at least one stoppage entry exists. "O" ticks
            // OUI and adds the date if present. "N" gives NON only when the first entry is of type
            // C. Any other value writes nothing.
            if (((certificat.getAssure().getArretDeTravail().size() >= 1) && (certificat.getAssure().getSortieStandard() != null))) {
                if (certificat.getAssure().getSortieStandard().getAutorise().equals("O")) {
                    pdfFields.put(SORTIES_AUTORISEES_CHECK, SORTIES_AUTORISEES_OUI);

                    if (certificat.getAssure().getSortieStandard().getDate() != null) {
                        pdfFields.put(DATE_DEBUT_SORTIES_AUTORISEES, convertXmlGregorianToString(certificat.getAssure().getSortieStandard().getDate(), DF));
                    }

                } else if ((certificat.getAssure().getSortieStandard().getAutorise().equals("N") && (certificat.getAssure().getArretDeTravail().get(0).getType().equals("C")))) {
                    pdfFields.put(SORTIES_AUTORISEES_CHECK, SORTIES_AUTORISEES_NON);
                }
            }
        }

        // When exceptional outings are given, "O" ticks OUI with an optional date and
        // justification, and "N" gives NON. When they are absent, NON is still written if the
        // first stoppage entry is of type C.
        if (certificat.getAssure().getSortieException() != null) {
            if (certificat.getAssure().getSortieException().getAutorise().equals("O")) {
                pdfFields.put(SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK, SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_OUI);

                if (certificat.getAssure().getSortieException().getDate() != null) {
                    pdfFields.put(DATE_DEBUT_SORTIES_EXCEPTIONNELLES, convertXmlGregorianToString(certificat.getAssure().getSortieException().getDate(), DF));
                }

                if (certificat.getAssure().getSortieException().getArgument() != null) {
                    pdfFields.put(ELEMENTS_JUSTIFIANT_SORTIES_SANS_RETRICT_HORAIRES, certificat.getAssure().getSortieException().getArgument().getTexte());
                }
            } else if (certificat.getAssure().getSortieException().getAutorise().equals("N")) {
                pdfFields.put(SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK, SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON);
            }

        } else if (((certificat.getAssure().getArretDeTravail() != null) && (certificat.getAssure().getArretDeTravail().size() >= 1) && (certificat.getAssure().getArretDeTravail().get(0).getType().equals("C")))) {
            pdfFields.put(SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_CHECK, SORTIES_AUTORISEES_SANS_RESTRICT_HORAIRES_NON);
        }

        if (certificat.getAssure().getRepriseActivite() != null && certificat.getAssure().getRepriseActivite().getDate() != null) {
            pdfFields.put(DATE_REPRISE_TRAVAIL_TEMPS_COMPLET, convertXmlGregorianToString(certificat.getAssure().getRepriseActivite().getDate(), DF));
        }

        if (certificat.getType().equals("F")) {
            // Only for type F. getEvalMedicale() must then be present; a missing constat sets no
            // conclusion.
            if (certificat.getEvalMedicale().getConstat() != null && certificat.getEvalMedicale().getConstat().matches("1|2|3")) {
                // The constat value itself, 1, 2 or 3, is stored under CONCLUSION.
                pdfFields.put(CONSTAT, certificat.getEvalMedicale().getConstat());

                if (certificat.getEvalMedicale().getConstat() != null) {
                    // The key is built from the constat, so constat "3" writes under
                    // "DATE_GUERISON_3". The evaluation date passed on must be non-null, as the
                    // converter requires.
                    String dateGuerisonOuConsolidation = DATE_GUERISON_OU_CONSOLIDATION + certificat.getEvalMedicale().getConstat();

                    pdfFields.put(dateGuerisonOuConsolidation, convertXmlGregorianToString(certificat.getEvalMedicale().getDate(), DF));
                }
            }

            if (certificat.getEvalMedicale().getDescription() != null) {
                // For type F, the evaluation description replaces any findings text stored earlier
                // under the same key.
                pdfFields.put(CONSTATATIONS, certificat.getEvalMedicale().getDescription());
            }

        }

        if (certificat.getPrescripteur().getNomFamille() != null) {
            // The prescriber's family name and first name are joined with a space. A null first
            // name becomes empty, leaving a trailing space.
            String praticien = StringUtils.join(new String[] { certificat.getPrescripteur().getNomFamille(), certificat.getPrescripteur().getPrenom() }, " ");

            pdfFields.put(PRATICIEN, praticien);

        }

        if (certificat.getPrescripteur().getRPPS() != null) {
            pdfFields.put(RPPS, certificat.getPrescripteur().getRPPS());
        }

        // The structure line is built only when a locality exists. Its six parts are joined with
        // spaces, and any null part becomes an empty string.
        if ((certificat.getPrescripteur() != null) && (certificat.getPrescripteur().getStructure() != null) && (certificat.getPrescripteur().getStructure().getAdresse() != null)
                && (certificat.getPrescripteur().getStructure().getAdresse().getLocalite() != null)) {
            String structure = StringUtils.join(new String[] { certificat.getPrescripteur().getStructure().getRaisonSociale(), certificat.getPrescripteur().getStructure().getAdresse().getPointRemise(),
                    certificat.getPrescripteur().getStructure().getAdresse().getComplement(), certificat.getPrescripteur().getStructure().getAdresse().getNomVoie(),
                    certificat.getPrescripteur().getStructure().getAdresse().getCodePostal(), certificat.getPrescripteur().getStructure().getAdresse().getLocalite() }, " ");

            pdfFields.put(STRUCTURE, structure);
        }

        // The structure identity is preferred. The PSAM value is used only when there is no
        // structure or its identity is null.
        if (certificat.getPrescripteur().getStructure() != null && certificat.getPrescripteur().getStructure().getIdentite() != null) {
            pdfFields.put(IDENTITE_STRUCTURE, certificat.getPrescripteur().getStructure().getIdentite());
        } else if (certificat.getPrescripteur().getPSAM() != null) {
            pdfFields.put(IDENTITE_STRUCTURE, certificat.getPrescripteur().getPSAM());
        }

        // Only "O" ticks the transmission box. Any other value, or null, leaves it unset.
        if ((certificat.getInfo() != null) && (certificat.getInfo().equals("O"))) {
            pdfFields.put(ACCEPTATION_TRANSMISSION_CERTIFICAT_ELECTRONIQUE_CHECK, ACCEPTATION_TRANSMISSION_CERTIFICAT_ELECTRONIQUE_OUI);
        }

        if (certificat.getTemps() != null) {
            // The certificate's timestamp is reduced to its day, formatted with DF.
            pdfFields.put(DATE_TRANSMISSION, convertXmlGregorianToString(certificat.getTemps(), DF));
        }

        // The software name comes from soapFields. If that entry is absent, null is stored under
        // LOGICIEL.
        pdfFields.put(LOGICIEL, soapFields.get("contexteLPS.lps.nom"));

        return pdfFields;

    }

    /**
     * xc must not be null. toGregorianCalendar keeps the XML offset, but the day is formatted in
     * the DateFormat's time zone (the JVM default). A value near midnight in another offset can
     * therefore print a different day. The formats are shared by every call, so their use is
     * synchronized.
     */
    private static String convertXmlGregorianToString(XMLGregorianCalendar xc, DateFormat df) {
        Date date = xc.toGregorianCalendar().getTime();

        synchronized (df) {
            return df.format(date);
        }
    }
}

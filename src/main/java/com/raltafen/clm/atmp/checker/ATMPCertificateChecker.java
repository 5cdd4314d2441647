package com.raltafen.clm.atmp.checker;

import cmatmp.domaine_certifmedicalatmp.CertificatMedicalATMPSECertificatMedicalATMP;
import cmatmp.domaine_certifmedicalatmp.EmployeurSECertificatMedicalATMP;

import com.raltafen.clm.atmp.ATMPException;

import org.apache.cxf.common.util.StringUtils;

/**
 * <p>
 * Checks if the certificate received by a webservice has all elements expected.
 * <p>
 * This checker works with {@link CertificatMedicalATMPSECertificatMedicalATMP} objects.
 * 
 */
public class ATMPCertificateChecker {

    /**
     * The certificate to check.
     */
    private CertificatMedicalATMPSECertificatMedicalATMP certificatMedical;

    /**
     * The constructor of the Java bean checker.
     * 
     * @param certificatMedical
     *            The certificate to validate
     */
    public ATMPCertificateChecker(CertificatMedicalATMPSECertificatMedicalATMP certificatMedical) {
        // The reference is kept without a copy. A null certificate fails with a
        // NullPointerException on the first check, not with an ATMPException.
        this.certificatMedical = certificatMedical;
    }

    /**
     * Does all the checks on the certificate content.
     * 
     * @throws ATMPException
     *             If a problem was encountered with the certificate content.
     */
    public void checkCertificate() throws ATMPException {
        // The order matters: the type-dependent checks further down call getType().equals(...) and
        // rely on checkCertificateType having rejected a null type. The first missing element
        // throws and stops every later check, so checkEmployer only runs, and only changes the
        // certificate, when every required element is present.
        checkIdentification();
        checkTimeStamp();
        checkCertificateNature();
        checkCertificateType();
        checkCertificateJustification();
        checkConditionsAgreement();
        checkInsurer();
        checkInsured();
        checkFindingsDetail();
        checkMedicalTreatment();
        checkMedicalEvaluation();
        checkPrescriber();
        checkEmployer();
    }

    /**
     * Checks everything concerning identification.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkIdentification() throws ATMPException {
        // Only null is rejected here and in the other required checks; an empty string passes.
        throwExceptionIfNull(certificatMedical.getIdentification(), "Identification");
    }

    /**
     * Check time stamp.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkTimeStamp() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getTemps(), "Temps");
    }

    /**
     * Check certificate nature.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkCertificateNature() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getNature(), "Nature");
    }

    /**
     * Check certificate type.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkCertificateType() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getType(), "Type");
    }

    /**
     * Check certificate justification.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkCertificateJustification() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getJustification(), "Justification");
    }

    /**
     * Check conditions agreement.
     * 
     * @throws ATMPException
     *             If the information was not provided
     */
    private void checkConditionsAgreement() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getInfo(), "Info");
    }

    /**
     * Checks elements of an insurer.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsurer() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssureur(), "Assureur");
        // The check on ORGIR must stay after the null check on the insurer, because it
        // dereferences getAssureur() directly.
        checkOrgir();
    }

    /**
     * Checks the ORGIR of the insurer.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkOrgir() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssureur().getORGIR(), "ORGIR");
    }

    /**
     * Checks elements of an insured person.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsured() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure(), "Assuré");
        // These sub-checks dereference getAssure() without a guard, so they must run after the
        // null check above.
        checkInsuredNIR();
        checkInsuredQuality();
        checkInsuredBirthDate();
        checkInsuredAddress();
        checkInsuredPhone();
        checkStandardOuting();
        checkExceptionalOuting();
    }

    /**
     * Check insured personal identification number.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredNIR() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getNIR(), "NIR");
    }

    /**
     * Check insured quality.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredQuality() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getQualite(), "Qualité");
    }

    /**
     * Check insured birth date.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredBirthDate() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getDateNaissance(), "Date de naissance");
    }

    /**
     * Checks the elements for the address of an insured person.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredAddress() throws ATMPException {
        // The insured address is optional, but when it is present, the street name, zip code and
        // city are all required.
        if (certificatMedical.getAssure().getAdresse() != null) {
            checkInsuredStreetName();
            checkInsuredZipCode();
            checkInsuredCity();
        }
    }

    /**
     * Check insured street name.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredStreetName() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getAdresse().getNomVoie(), "Nom de la voie");
    }

    /**
     * Check insured zip code.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredZipCode() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getAdresse().getCodePostal(), "Code postal");
    }

    /**
     * Check insured city.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredCity() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getAdresse().getLocalite(), "Localité");
    }

    /**
     * Checks elements of phone number of an insured person.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredPhone() throws ATMPException {
        // The phone is optional, but when it is present its number is required.
        if (certificatMedical.getAssure().getTelephone() != null) {
            checkInsuredPhoneNumber();
        }
    }

    /**
     * Check the insured person's phone number.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkInsuredPhoneNumber() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getTelephone().getNumero(), "Numéro de téléphone");
    }

    /**
     * Checks elements concerning standard outing.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkStandardOuting() throws ATMPException {
        // Unlike the exceptional outing, the standard outing block and its authorization are
        // always required.
        throwExceptionIfNull(certificatMedical.getAssure().getSortieStandard(), "Sortie standard");
        checkStandardOutingAuthorization();
        checkStandardOutingDate();
    }

    /**
     * Check standard outing authorization.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkStandardOutingAuthorization() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getSortieStandard().getAutorise(),
                "Autorisation de sortie standard");
    }

    /**
     * Check standard outing date.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkStandardOutingDate() throws ATMPException {
        // getAutorise() is not null here because checkStandardOutingAuthorization ran first. A
        // date is required only when the value is "O"; any other value leaves the date optional.
        if (certificatMedical.getAssure().getSortieStandard().getAutorise().equals("O")) {
            throwExceptionIfNull(certificatMedical.getAssure().getSortieStandard().getDate(), "Date de sortie standard");
        }
    }

    /**
     * Checks the elements concerning exceptional outing.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkExceptionalOuting() throws ATMPException {
        // Exceptional outing is optional. A missing block or a missing autorise value skips every
        // check below without an error, unlike the standard outing, where both are required.
        if (certificatMedical.getAssure().getSortieException() != null
                && certificatMedical.getAssure().getSortieException().getAutorise() != null) {
            if (certificatMedical.getAssure().getSortieException().getAutorise().equals("O")) {
                checkExceptionalOutingDate();
                // This checks the argument's text, so it must run after the null check on the
                // argument itself.
                checkExceptionalOutingArgument();
            }
        }
    }

    /**
     * Checks the exceptional outing date.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkExceptionalOutingDate() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getSortieException().getDate(), "Date de sortie exception");
    }

    /**
     * Checks the exceptional outing argument.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkExceptionalOutingArgument() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getSortieException().getArgument(),
                "Argument de sortie exception");
        checkExceptionalOutingArgumentText();
    }

    /**
     * Checks the exceptional outing argument text.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkExceptionalOutingArgumentText() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getAssure().getSortieException().getArgument().getTexte(),
                "Texte d'argument sortie exception");
    }

    /**
     * Checks the elements of findings detail (date and text).
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkFindingsDetail() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getDetailConstatation(), "Détail constatation");
        // The date is required for every type. Only the text depends on the certificate type.
        checkFindingsDetailDate();
        checkFindingsDetailText();
    }

    /**
     * Checks the findings date.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkFindingsDetailDate() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getDetailConstatation().getDate(), "Date détail constatation");
    }

    /**
     * Checks the findings text.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkFindingsDetailText() throws ATMPException {
        // Constatations are required for every type except "F". A certificate of type "F" may
        // leave them null.
        if (!certificatMedical.getType().equals("F")) {
            throwExceptionIfNull(certificatMedical.getDetailConstatation().getConstatations(),
                    "Constatations détail constatation");
        }
    }

    /**
     * Checks the medical treatment.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkMedicalTreatment() throws ATMPException {
        // The medical treatment is required for every type except "F".
        if (!certificatMedical.getType().equals("F")) {
            throwExceptionIfNull(certificatMedical.getTraitMedical(), "Trait médical");
        }
    }

    /**
     * Checks the medical evaluation.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkMedicalEvaluation() throws ATMPException {
        // This is the inverse of the rule used for the findings text and the medical treatment:
        // the medical evaluation block is required only when the type is "F", and is not checked
        // at all for any other type.
        if (certificatMedical.getType().equals("F")) {
            throwExceptionIfNull(certificatMedical.getEvalMedicale(), "Evaluation médicale");
            // The statement check must run before the description check, because the description
            // check calls equals on the constat.
            checkMedicalEvaluationStatement();
            checkMedicalEvaluationDate();
            checkMedicalEvaluationDescription();
        }
    }

    /**
     * Checks the medical evaluation statement.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkMedicalEvaluationStatement() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getEvalMedicale().getConstat(), "Constat de l'évaluation médicale");
    }

    /**
     * Checks the medical evaluation date.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkMedicalEvaluationDate() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getEvalMedicale().getDate(), "Date de l'évaluation médicale");
    }

    /**
     * Checks the medical evaluation description.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkMedicalEvaluationDescription() throws ATMPException {
        // The description becomes required only when the constat equals "3". The constat is not
        // null here because checkMedicalEvaluationStatement ran first.
        if (certificatMedical.getEvalMedicale().getConstat().equals("3")) {
            throwExceptionIfNull(certificatMedical.getEvalMedicale().getDescription(),
                    "Description de l'évaluation médicale");
        }
    }

    /**
     * Checks the elements for a prescriber.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriber() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur(), "Prescripteur");
        checkPrescriberPSAM();
        checkPrescriberLastName();
        // The structure check also requires its address, and that address must carry a zip code
        // and a city; there is no street name check here, unlike the insured address.
        checkPrescriberStructure();
    }

    /**
     * Checks the prescriber PSAM.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberPSAM() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getPSAM(), "PSAM du prescripteur");
    }

    /**
     * Checks the prescriber last name.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberLastName() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getNomFamille(), "Nom du prescripteur");
    }

    /**
     * Checks the prescriber structure.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberStructure() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getStructure(), "Structure du prescripteur");
        checkPrescriberStructureAddress();
    }

    /**
     * Checks the prescriber structure address.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberStructureAddress() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getStructure().getAdresse(),
                "Adresse structure du prescripteur");
        checkPrescriberStructureZipCode();
        checkPrescriberStructureCity();
    }

    /**
     * Checks the prescriber structure zip code.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberStructureZipCode() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getStructure().getAdresse().getCodePostal(),
                "Code postal structure du prescripteur");
    }

    /**
     * Checks the prescriber structure city.
     * 
     * @throws ATMPException
     *             the ATMP exception
     */
    private void checkPrescriberStructureCity() throws ATMPException {
        throwExceptionIfNull(certificatMedical.getPrescripteur().getStructure().getAdresse().getLocalite(),
                "Localité structure du prescripteur");
    }

    /**
     * Delete the employer from certificate if it is empty.
     * 
     */
    private void checkEmployer() {

        // Remove employer if address, email, telephone and company name are empty.
        if (certificatMedical.getEmployeur() != null) {
            // Unlike the other checks, this step never throws: an empty employer is dropped rather
            // than rejected.
            EmployeurSECertificatMedicalATMP employer = certificatMedical.getEmployeur();

            boolean isAdresseNull = false;
            // The address counts as empty when it is null or when all six of its text fields are
            // null or empty. A single filled field, even only the complement, keeps the employer.
            if (employer.getAdresse() == null || (employer.getAdresse() != null
                    && StringUtils.isEmpty(employer.getAdresse().getCodePostal())
                    && StringUtils.isEmpty(employer.getAdresse().getComplement())
                    && StringUtils.isEmpty(employer.getAdresse().getLigne())
                    && StringUtils.isEmpty(employer.getAdresse().getLocalite())
                    && StringUtils.isEmpty(employer.getAdresse().getNomVoie())
                    && StringUtils.isEmpty(employer.getAdresse().getPointRemise()))) {
                isAdresseNull = true;

            }

            boolean isEmailNull = false;
            if (employer.getEmail() == null
                    || (employer.getEmail() != null && StringUtils.isEmpty(employer.getEmail().getNumero()))) {
                isEmailNull = true;

            }

            boolean isTelephoneNull = false;
            if (employer.getTelephone() == null
                    || (employer.getTelephone() != null && StringUtils.isEmpty(employer.getTelephone().getNumero()))) {
                isTelephoneNull = true;

            }
            // Remove the employer if it is empty
            if (isAdresseNull && isEmailNull && isTelephoneNull && StringUtils.isEmpty(employer.getRaisonSociale())) {
                // This changes the certificate object passed to the constructor, so the caller
                // sees the employer removed. Calling checkCertificate again is harmless because a
                // null employer is skipped.
                certificatMedical.setEmployeur(null);
            }
        }

    }

    /**
     * Throw an exception if the element is null.
     * 
     * @param elementToCheck
     *            The element to check
     * @param exceptionDetail
     *            The detail of the exception
     * @throws ATMPException
     *             If the element is null
     */
    private void throwExceptionIfNull(Object elementToCheck, String exceptionDetail) throws ATMPException {
        if (elementToCheck == null) {
            // Every failure uses the same code "ATMP_CLIENT_003". Only the detail text, which is
            // the French label of the element, tells which element was missing.
            throw new ATMPException("ATMP_CLIENT_003", exceptionDetail);
        }
    }
}

package com.raltafen.clm.cnam.core;

import fr.sesam_vitale.xmlschemas.cps.TypeCaracteristiquesNationales;
import fr.sesam_vitale.xmlschemas.cps.TypeDonneesCPS;
import fr.sesam_vitale.xmlschemas.cps.TypeIdentifiantNational;
import fr.sesam_vitale.xmlschemas.cps.TypePorteur;
import fr.sesam_vitale.xmlschemas.vitale.TypeBeneficiaire;
import fr.sesam_vitale.xmlschemas.vitale.TypeDonneesVitale;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the CNAM context of the current thread.
 */
public final class CNAMContextHolder {

	/** Prefix of the CPS billing situation parameters, read only with readFacturation. */
	private static final String SITUATION_EXERCICE = "porteur.situationExercice.";

	private static final ThreadLocal<CNAMContext> CONTEXT = ThreadLocal.withInitial(CNAMContext::new);

	private CNAMContextHolder() {
	}

	/**
	 * @return the context of the current thread
	 */
	public static CNAMContext currentContext() {
		return CONTEXT.get();
	}

	/**
	 * Parameters of a call and the card data built from them.
	 */
	public static class CNAMContext {

		private final Map<String, String> parameters = new HashMap<String, String>();
		private boolean readFacturation;
		private TypeDonneesCPS donneesCPS;

		/**
		 * Forgets the parameters and the card data of the previous call.
		 */
		public void clear() {
			parameters.clear();
			readFacturation = false;
			donneesCPS = null;
		}

		/** @return the parameters of the call, to read and to fill */
		public Map<String, String> getParameters() {
			return parameters;
		}

		/** @param readFacturation whether the CPS data include the billing situation */
		public void setReadFacturation(boolean readFacturation) {
			this.readFacturation = readFacturation;
		}

		/** @return the CPS data last built, or null */
		public TypeDonneesCPS getDonneesCPS() {
			return donneesCPS;
		}

		/**
		 * Builds the CPS card data from the porteur.* parameters (the billing situation only when
		 * readFacturation is set) and keeps them as the current card data.
		 *
		 * @return TypeDonneesCPS with its porteur, caracteristiquesNationales and identifiantNational
		 */
		public TypeDonneesCPS createDonneesCPS() {
			Map<String, String> values = new HashMap<String, String>(parameters);
			if (!readFacturation) {
				values.keySet().removeIf(key -> key.startsWith(SITUATION_EXERCICE));
			}
			TypeDonneesCPS cps = new TypeDonneesCPS();
			CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(cps, values);
			if (cps.getPorteur() == null) {
				cps.setPorteur(new TypePorteur());
			}
			if (cps.getPorteur().getCaracteristiquesNationales() == null) {
				cps.getPorteur().setCaracteristiquesNationales(new TypeCaracteristiquesNationales());
			}
			if (cps.getPorteur().getCaracteristiquesNationales().getIdentifiantNational() == null) {
				cps.getPorteur().getCaracteristiquesNationales().setIdentifiantNational(new TypeIdentifiantNational());
			}
			donneesCPS = cps;
			return cps;
		}

		/**
		 * Builds the Vitale card data from the parameters.
		 *
		 * @return TypeDonneesVitale with its beneficiaire
		 */
		public TypeDonneesVitale createDonneesVitale() {
			TypeDonneesVitale vitale = new TypeDonneesVitale();
			CNAMObjectFactory.INSTANCE.getBeanConverter().putMetadata(vitale, parameters);
			if (vitale.getBeneficiaire() == null) {
				vitale.setBeneficiaire(new TypeBeneficiaire());
			}
			return vitale;
		}
	}
}

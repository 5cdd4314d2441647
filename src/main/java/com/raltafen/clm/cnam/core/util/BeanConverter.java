package com.raltafen.clm.cnam.core.util;

import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Sets parameters on a bean, each key a dotted property path after a prefix.
 */
public class BeanConverter {

	private String prefix = "";

	/**
	 * @param prefix
	 *            the start of the keys to read, cut off before the property path
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Sets each parameter whose key starts with the prefix as the property path that follows it,
	 * creating the missing intermediate objects; keys that name no property are skipped.
	 *
	 * @param bean
	 * @param parameters
	 */
	public void putMetadata(Object bean, Map<String, String> parameters) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		wrapper.setAutoGrowNestedPaths(true);
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				String path = entry.getKey().substring(prefix.length());
				if (wrapper.isWritableProperty(path)) {
					wrapper.setPropertyValue(path, entry.getValue());
				}
			}
		}
	}
}

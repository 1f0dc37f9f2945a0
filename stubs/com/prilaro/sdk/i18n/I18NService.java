package com.prilaro.sdk.i18n;

import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetaDataService;
import com.prilaro.sdk.metadata.MetadataCache;
import com.prilaro.sdk.metadata.PropertyTypeId;
import com.prilaro.sdk.metadata.PropertyTypeNotFoundException;

/** Stand-in for the host's localization service: the store's strings and type and field labels. */
public class I18NService {

	public I18NContentTypeString getObjectString(ContentTypeId id, LocaleId localeId) {
		return new I18NContentTypeString(MetadataCache.getContentType(id).getLabel());
	}

	/** A field is labelled by its name. */
	public I18NPropertyTypeString getObjectString(PropertyTypeId id, LocaleId localeId) {
		try {
			return new I18NPropertyTypeString(new MetaDataService().getPropertyType(id).getName());
		} catch (PropertyTypeNotFoundException e) {
			return new I18NPropertyTypeString(String.valueOf(id));
		}
	}

	/** The application string of the key, or null when the store has none. */
	public I18NApplicationString getApplicationString(String key, LocaleId localeId) {
		String text = HostStore.get().strings.get(key);
		return text == null ? null : new I18NApplicationString(text);
	}

	public OpenpagesLocale getLocale(LocaleId localeId) {
		return new OpenpagesLocale();
	}

	/** The locale of this name: the store has one. */
	public OpenpagesLocale getLocale(String name) {
		return new OpenpagesLocale();
	}
}

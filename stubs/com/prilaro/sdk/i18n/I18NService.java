package com.prilaro.sdk.i18n;

import com.prilaro.sdk.metadata.ContentTypeId;
import com.prilaro.sdk.metadata.MetadataCache;

/** Stand-in for the host's localization service: labels from the store's types. */
public class I18NService {

	public I18NContentTypeString getObjectString(ContentTypeId id, LocaleId localeId) {
		return new I18NContentTypeString(MetadataCache.getContentType(id).getLabel());
	}
}

package com.ibm.openpages.api.metadata;

import com.prilaro.sdk.metadata.ContentType;
import com.prilaro.sdk.metadata.PropertyType;

/** Stand-in for the host's type definition: a view of the store's content type. */
public class TypeDefinition implements ITypeDefinition {

	private final ContentType type;

	public TypeDefinition(ContentType type) {
		this.type = type;
	}

	@Override
	public Id getId() {
		return new Id(type.getContentTypeId().getId());
	}

	@Override
	public String getName() {
		return type.getName();
	}

	@Override
	public IFieldDefinition getField(String name) {
		PropertyType field = type.findPropertyType(name);
		return field == null ? null : new FieldDefinition(field);
	}
}

package com.ibm.openpages.api.service.local;

import com.ibm.openpages.api.metadata.ITypeDefinition;
import com.ibm.openpages.api.metadata.TypeDefinition;
import com.ibm.openpages.api.service.IMetaDataService;
import com.prilaro.sdk.HostStore;
import com.prilaro.sdk.metadata.ContentType;

/** Stand-in for the host's metadata service of the newer API over the store's types. */
public class MetaDataService implements IMetaDataService {

	@Override
	public ITypeDefinition getType(String name) {
		ContentType type = HostStore.get().types.get(name);
		if (type == null) {
			throw new IllegalArgumentException("No object type " + name);
		}
		return new TypeDefinition(type);
	}
}

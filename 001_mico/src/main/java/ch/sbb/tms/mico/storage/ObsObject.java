/*
 * Holds a byte payload and string metadata, built by a Lombok builder whose content setter also
 * records the payload length as Content-Length.
 */
package ch.sbb.tms.mico.storage;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Builder
public final class ObsObject {
	/**
	 * The whole map is readable only within the package; other callers look up single keys.
	 */
	@Getter(value = AccessLevel.PACKAGE)
	@Singular("metadata")
	private final Map<String, String> metadata;
	@Getter
	private final byte[] content;

	public String getMetadata(String key) {
		return metadata.get(key);
	}

	ObsObject(Map<String, String> metadata, byte[] content) {
		this.metadata = metadata;
		this.content = content;
	}

	public static ObsObjectBuilder builder() {
		return new ObsObjectBuilder();
	}

	public static class ObsObjectBuilder {
		// Setting the content also records its length as metadata.
		public ObsObjectBuilder content(byte[] content) {
			this.content = content;
			// Null content throws NullPointerException here; a 3-byte array stores "3".
			metadata("Content-Length", "" + content.length);
			return this;
		}
	}
}

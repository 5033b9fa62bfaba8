/*
 * A Jackson bean for one role object; unknown keys are skipped when reading. Two roles are equal,
 * and hash alike, exactly when their type strings match, null included.
 */
package com.dorvilor.manager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A role of the logged-in dashboard user, such as "org_qa_user", from the login reply's "roles".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRole {
	private String type;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }

	@Override
	public boolean equals(Object o) {
		return o instanceof UserRole && java.util.Objects.equals(type, ((UserRole) o).type);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(type);
	}
}

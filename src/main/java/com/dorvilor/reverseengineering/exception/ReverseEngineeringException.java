/*
 * Adds only its own type to ArtisanException, so callers can catch view-property failures apart
 * from other SDK errors.
 */
package com.dorvilor.reverseengineering.exception;

import com.dorvilor.error.ArtisanException;

/**
 * Thrown for a view property that the SDK cannot read or change.
 */
public class ReverseEngineeringException extends ArtisanException {

	private static final long serialVersionUID = 1L;

	public ReverseEngineeringException(String msg) {
		super(msg);
	}
}

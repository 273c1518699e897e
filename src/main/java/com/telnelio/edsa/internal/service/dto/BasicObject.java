/*
 * Marker type that makes each implementing data object Serializable without adding any methods.
 */
package com.telnelio.edsa.internal.service.dto;

import java.io.Serializable;

public interface BasicObject extends Serializable {
}

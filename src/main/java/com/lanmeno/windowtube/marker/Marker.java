/*
 * Declares no methods, so implementing it adds only a type.
 */
package com.lanmeno.windowtube.marker;

public interface Marker {
}

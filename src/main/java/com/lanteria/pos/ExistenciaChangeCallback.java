package com.lanteria.pos;

/**
 * Values arrive already truncated to long by ExistenciaData's cantidad listener.
 */
public interface ExistenciaChangeCallback {
	/**
	 * Cuando se cambia una existencia se dispara el método
	 * 
	 * @param old Cantidad antes
	 * @param n   Cantidad después
	 */
	public void onExistenciaUpdated(long old, long n);
}

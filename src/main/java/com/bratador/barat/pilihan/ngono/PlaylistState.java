package com.bratador.barat.pilihan.ngono;

/** The playlist manager's status, kept in its preferences by name. */
enum PlaylistState {
	/**
	 * States are stored by name, so renaming a constant loses the saved states.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

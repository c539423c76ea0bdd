package com.bratador.barat.pilihan.ngono;

/** How the player presents its tracks. */
enum PlayerType {
	/**
	 * This is the only constant, and it is also the stored preference's default.
	 */
	STREAM
}

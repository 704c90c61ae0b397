/*
 * Enumerates card kinds; NONE is the first entry, ordinal zero.
 */
package com.solrelia.mixing.bean

enum class CardType {
	NONE,

	JQ_E,

	JQ_W,

	SYJR_E,

	HX_W
}

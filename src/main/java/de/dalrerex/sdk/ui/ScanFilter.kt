/*
 * Lists the scan image filters and gives each an integer code through value(); the codes run 0 to
 * 5 and then jump to 8 for ILLUSTRATION, so its ordinal 6 and its code differ.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep

@Keep
enum class ScanFilter {
    AUTO {
        override fun value(): Int {
            return 0
        }
    },

    GRAY {
        override fun value(): Int {
            return 1
        }
    },

    BLACKWHITE {
        override fun value(): Int {
            return 2
        }
    },

    ORIGINAL {
        override fun value(): Int {
            return 3
        }
    },

    TEXT {
        override fun value(): Int {
            return 4
        }
    },

    AUTO2 {
        override fun value(): Int {
            return 5
        }
    },

    ILLUSTRATION {
        override fun value(): Int {
            return 8
        }
    };

    /**
     * Each constant overrides this, so a code does not depend on declaration order.
     */
    abstract fun value():Int
}

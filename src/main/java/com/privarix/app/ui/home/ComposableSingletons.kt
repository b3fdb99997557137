/*
 * Holds eighteen composable lambdas, each built once by composableLambdaInstance from a
 * SectionsHome block and kept in a val, so callers can pass the same instance on every
 * recomposition instead of building a new lambda each time. The nested SectionsHomeKt object owns
 * all of them, and its vals are set once when that object is first accessed. Each entry pairs an
 * integer key with a block and casts the returned lambda to a plain function type. That type ends
 * in the Composer and an Int of change flags, and may start with a RowScope or LazyItemScope
 * receiver.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable singleton lambdas for SectionsHome.
 */
object ComposableSingletons {
    /**
     * Groups every SectionsHome lambda; its vals are assigned in declaration order the first time
     * any member of this object is touched, and never reassigned.
     */
    object SectionsHomeKt {
        /**
         * The first argument is the group key, distinct for each of the 18 entries here, and false
         * is passed as the tracked flag. The block supplies the body that runs when the cast
         * function is invoked.
         */
        internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
            1721901635,
            false,
            SectionsHome1
        ) as (Composer, Int) -> Unit

        internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
            64598663,
            false,
            SectionsHome11
        ) as (Composer, Int) -> Unit

        /**
         * Entries with a RowScope receiver can only be invoked where a RowScope is available, such
         * as a Row content slot.
         */
        internal val lambda_3: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            624954780,
            false,
            SectionsHome12
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(
            1211145081,
            false,
            SectionsHome13
        ) as (Composer, Int) -> Unit

        internal val lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(
            707490237,
            false,
            SectionsHome14
        ) as (Composer, Int) -> Unit

        internal val lambda_6: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            -373593468,
            false,
            SectionsHome15
        ) as (RowScope, Composer, Int) -> Unit

        /**
         * This is the only LazyItemScope entry, fitting a lazy list item slot; the three-argument
         * cast relies on the block accepting that receiver.
         */
        internal val lambda_7: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
            1101960249,
            false,
            SectionsHome16
        ) as (LazyItemScope, Composer, Int) -> Unit

        internal val lambda_8: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            1377042731,
            false,
            SectionsHome17
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_9: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            11042731,
            false,
            SectionsHome18
        ) as (RowScope, Composer, Int) -> Unit

        /**
         * Lambda numbers and block names follow different orders: lambda_10 wraps SectionsHome2,
         * while lambda_18 wraps SectionsHome10, so match a lambda to its block by name rather than
         * by number.
         */
        internal val lambda_10: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            -1774360531,
            false,
            SectionsHome2
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_11: (Composer, Int) -> Unit = composableLambdaInstance(
            1234057714,
            false,
            SectionsHome3
        ) as (Composer, Int) -> Unit

        internal val lambda_12: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            2106667613,
            false,
            SectionsHome4
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_13: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            -1317582330,
            false,
            SectionsHome5
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_14: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            -1081412507,
            false,
            SectionsHome6
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_15: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            -1032907166,
            false,
            SectionsHome7
        ) as (RowScope, Composer, Int) -> Unit

        internal val lambda_16: (Composer, Int) -> Unit = composableLambdaInstance(
            -1111087216,
            false,
            SectionsHome8
        ) as (Composer, Int) -> Unit

        internal val lambda_17: (Composer, Int) -> Unit = composableLambdaInstance(
            1617520844,
            false,
            SectionsHome9
        ) as (Composer, Int) -> Unit

        /**
         * A new entry needs its own key; keep keys distinct, as every current entry's key is.
         */
        internal val lambda_18: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
            1483216148,
            false,
            SectionsHome10
        ) as (RowScope, Composer, Int) -> Unit
    }
}

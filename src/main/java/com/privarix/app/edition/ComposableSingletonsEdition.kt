/*
 * Holds eight composable content lambdas as fields of one shared object: seven with a row receiver
 * and one with a column receiver. Each wraps an EditionLambda block and is created once, when the
 * object initializes, so every caller reuses the same instance.
 */
package com.privarix.app.edition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$EditionKt` {

    /**
     * composableLambdaInstance pairs the block with a fixed integer key and false for tracking,
     * and the cast types the result as row-receiver content.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit =
        composableLambdaInstance(117797077, false, EditionLambda1) as @Composable RowScope.() -> Unit

    internal val lambda_2: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-73001953, false, EditionLambda2) as @Composable RowScope.() -> Unit

    internal val lambda_3: @Composable RowScope.() -> Unit =
        composableLambdaInstance(2102165334, false, EditionLambda3) as @Composable RowScope.() -> Unit

    internal val lambda_4: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1227239145, false, EditionLambda4) as @Composable RowScope.() -> Unit

    internal val lambda_5: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-261676328, false, EditionLambda5) as @Composable RowScope.() -> Unit

    /**
     * This is the only entry cast to a ColumnScope receiver, so it fits column content slots only.
     */
    internal val lambda_6: @Composable ColumnScope.() -> Unit =
        composableLambdaInstance(-359559524, false, EditionLambda6) as @Composable ColumnScope.() -> Unit

    internal val lambda_7: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1701364250, false, EditionLambda7) as @Composable RowScope.() -> Unit

    /**
     * Every field is a val, so no entry is ever replaced after initialization.
     */
    internal val lambda_8: @Composable RowScope.() -> Unit =
        composableLambdaInstance(304796241, false, EditionLambda8) as @Composable RowScope.() -> Unit
}

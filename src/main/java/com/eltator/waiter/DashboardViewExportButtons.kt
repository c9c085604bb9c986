package com.eltator.waiter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/**
 * Two outlined export buttons, CSV first and then PDF, placed in a flow row so they wrap when
 * space runs short. Both share exportEnabled, so they are always enabled or disabled together.
 */
internal class DashboardViewExportButtons(private val onCsv: () -> Unit, private val exportEnabled: Boolean, private val onPdf: () -> Unit) : Function3<FlowRowScope, Composer, Int, Unit> {


    override fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        changed: Int
    ) {
        ComposerKt.sourceInformation(composer, "C1026@78759L79,1027@78859L80:ManagementScreen.kt#tv3984")
        // Both buttons are skipped only when the caller marks nothing changed and the composer
        // allows skipping.
        if ((changed and 17) != 16 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1963854951, changed, -1,
                    "com.eltator.waiter.DashboardView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ManagementScreen.kt:1026)"
                )
            }

            // While exportEnabled is false, a click does not invoke onCsv or onPdf. The button
            // labels come from shared composable lambdas rather than from this class.
            ButtonKt.OutlinedButton(
                onCsv,
                null as Modifier?,
                exportEnabled as Boolean,
                null as Shape?,
                null as ButtonColors?,
                null as BorderStroke?,
                null as MutableInteractionSource?,
                null as ButtonElevation?,
                null as PaddingValues?,
                `ComposableSingletons$ManagementScreenKt`.INSTANCE.`getLambda_74$app_debug`(),
                composer,
                805306368,
                506
            )
            ButtonKt.OutlinedButton(
                onPdf,
                null as Modifier?,
                exportEnabled as Boolean,
                null as Shape?,
                null as ButtonColors?,
                null as BorderStroke?,
                null as MutableInteractionSource?,
                null as ButtonElevation?,
                null as PaddingValues?,
                `ComposableSingletons$ManagementScreenKt`.INSTANCE.`getLambda_75$app_debug`(),
                composer,
                805306368,
                506
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

package com.eltator.waiter

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.unit.Dp
import com.google.gson.JsonObject

/**
 * A label showing the record's todaySoldMenuTotal followed by "items sold". The text is rebuilt
 * from record on every pass that is not skipped.
 */
internal class DashboardViewTodaySoldLabel(private val record: JsonObject) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C1022@78570L10,1022@78437L183:ManagementScreen.kt#tv3984")
        // The label is skipped only when the caller marks nothing changed and the composer allows
        // skipping.
        if ((changed and 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1991588287, changed, -1,
                        "com.eltator.waiter.DashboardView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ManagementScreen.kt:1022)"
                )
            }
            // The text gets 12 dp of horizontal padding and 7 dp of vertical padding and uses the
            // theme's labelMedium style.
            LocalizedTextKt.Text__4IGK_g(
                    ManagementModelsKt.text(this.record, "todaySoldMenuTotal") + " items sold",
                    PaddingKt.padding_VpY3zN4(
                            Modifier.Companion_2,
                            Dp.constructor_impl(12f),
                            Dp.constructor_impl(7f)
                    ),
                    ColorKt.Color(4288304896L),
                    0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getLabelMedium(),
                    composer,
                    432,
                    0,
                    65528
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }
    }
}

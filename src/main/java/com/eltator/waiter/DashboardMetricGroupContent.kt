package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import kotlin.collections.CollectionsKt
import kotlin.jvm.internal.Intrinsics

/**
 * Lays out one metric card per key in a grid whose column count depends on the available width.
 * Cards follow the order of keys, and a key missing from data shows an empty value.
 */
internal class DashboardMetricGroupContent(
    private val keys: List<String>,
    private val data: Map<String, String>,
    private val iconTint: Long
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        boxScope: BoxWithConstraintsScope,
        composer: Composer,
        changed: Int
    ) {
        ComposerKt.sourceInformation(composer, "C1110@84027L485:ManagementScreen.kt#tv3984")
        var columns = 2
        var dirty: Int
        if ((changed and 6) == 0) {
            // When the caller has not said whether boxScope changed, the composer is asked. 4
            // marks it changed and 2 marks it unchanged, which drives the skip test below.
            dirty = changed or if (composer.changed(boxScope)) 4 else 2
        } else {
            dirty = changed
        }

        // The grid is skipped only when boxScope is unchanged and the composer allows skipping.
        // Otherwise every row is emitted again.
        if ((dirty and 19) != 18 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1310380802, dirty, -1, "com.eltator.waiter.DashboardMetricGroup.<anonymous>.<anonymous> (ManagementScreen.kt:1109)")
            }

            // Three cards per row on wide layouts, two otherwise
            if (Dp.compareTo_0680j_4(boxScope.getMaxWidth_D9Ej5fM(), Dp.constructor_impl(540f)) >= 0) {
                columns = 3
            }
            val vertical = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(12f)) as Arrangement.Vertical
            ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val columnModifier: Modifier = Modifier.Companion_2
            val start = Alignment.Companion_2.getStart()
            val columnPolicy = ColumnKt.columnMeasurePolicy(vertical, start, composer, ((48 shr 3) and 0xe) or ((48 shr 3) and 0x70))
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val columnLocals = composer.getCurrentCompositionLocalMap()
            val columnMaterialized = ComposedModifierKt.materializeModifier(composer, columnModifier)
            val columnConstructor = ComposeUiNode.Companion_2.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.getApplier() !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }

            composer.startReusableNode()
            // A new layout node is created on the first composition, and later passes reuse the
            // existing one.
            if (composer.getInserting()) {
                composer.createNode(columnConstructor)
            } else {
                composer.useNode()
            }

            val columnUpdater = Updater.constructor_impl(composer)
            Updater.set_impl_2(columnUpdater, columnPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
            Updater.set_impl_2(columnUpdater, columnLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
            val columnSetKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash()
            // The key hash is written only on insertion or when it differs from the remembered
            // one, so an unchanged node is not updated again.
            if (columnUpdater.getInserting() || !Intrinsics.areEqual(columnUpdater.rememberedValue(), columnKeyHash)) {
                columnUpdater.updateRememberedValue(columnKeyHash)
                columnUpdater.apply(columnKeyHash, columnSetKeyHash)
            }

            Updater.set_impl_2(columnUpdater, columnMaterialized, ComposeUiNode.Companion_2.getSetModifier())
            ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(composer, -587886402, "C:ManagementScreen.kt#tv3984")
            // Output from the loop sits in its own replace group so a change in the row count is
            // tracked. It must be closed by the matching endReplaceGroup after the loop.
            composer.startReplaceGroup(-1542984049)
            ComposerKt.sourceInformation(composer, "*1112@84166L314")

            // chunked never gets a size of zero because columns is only ever 2 or 3. For example,
            // five keys with three columns give rows of 3 and 2, and an empty keys list emits an
            // empty column.
            for (rowKeys in CollectionsKt.chunked(keys, columns)) {
                val rowModifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null)
                val horizontal = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(12f)) as Arrangement.Horizontal
                ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
                val top = Alignment.Companion_2.getTop()
                val rowPolicy = RowKt.rowMeasurePolicy(horizontal, top, composer, ((54 shr 3) and 0xe) or ((54 shr 3) and 0x70))
                ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
                val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val rowLocals = composer.getCurrentCompositionLocalMap()
                val rowMaterialized = ComposedModifierKt.materializeModifier(composer, rowModifier)
                val rowConstructor = ComposeUiNode.Companion_2.getConstructor()
                ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
                if (composer.getApplier() !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }

                composer.startReusableNode()
                if (composer.getInserting()) {
                    composer.createNode(rowConstructor)
                } else {
                    composer.useNode()
                }

                val rowUpdater = Updater.constructor_impl(composer)
                Updater.set_impl_2(rowUpdater, rowPolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy())
                Updater.set_impl_2(rowUpdater, rowLocals, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals())
                val rowSetKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash()
                if (rowUpdater.getInserting() || !Intrinsics.areEqual(rowUpdater.rememberedValue(), rowKeyHash)) {
                    rowUpdater.updateRememberedValue(rowKeyHash)
                    rowUpdater.apply(rowKeyHash, rowSetKeyHash)
                }

                Updater.set_impl_2(rowUpdater, rowMaterialized, ComposeUiNode.Companion_2.getSetModifier())
                ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
                val rowScope: RowScope = RowScopeInstance.INSTANCE
                ComposerKt.sourceInformationMarkerStart(composer, -805843437, "C:ManagementScreen.kt#tv3984")
                composer.startReplaceGroup(1775120529)
                ComposerKt.sourceInformation(composer, "*1113@84299L70")

                for (key in rowKeys) {
                    val value = data.get(key) ?: ""
                    // An equal weight of 1 splits each row evenly, so every card takes 1/columns
                    // of the width left after the 12 dp gaps.
                    val weighted = RowScope.`weight$default`(rowScope, Modifier.Companion_2, 1.0f, false, 2, null)
                    ManagementScreenKt.`_access$PremiumMetricCard_cf5BqRc`(key, value, iconTint, weighted, composer, 0, 0)
                }

                composer.endReplaceGroup()
                // The spacers get their own group, separate from the cards, because their count
                // changes from row to row.
                composer.startReplaceGroup(1775124150)
                ComposerKt.sourceInformation(composer, "*1114@84429L27")
                // Fill the last row so its cards keep the same width as the others
                var remaining = columns - rowKeys.size

                // remaining is never negative because a chunk holds at most columns keys. For
                // example, the 2-key row above with three columns gets one spacer.
                while (remaining > 0) {
                    SpacerKt.Spacer(RowScope.`weight$default`(rowScope, Modifier.Companion_2, 1.0f, false, 2, null), composer, 0)
                    --remaining
                }

                composer.endReplaceGroup()
                // These five marker ends close the five markers opened for this row, in reverse
                // order. endNode stays at the point where the node was opened.
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endNode()
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
            }

            composer.endReplaceGroup()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }

        } else {
            composer.skipToGroupEnd()
        }
    }
}

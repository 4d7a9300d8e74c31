package com.welriro.wolfos.ui.theming

/** Actions for the stack; Apply Palette shows only while another palette is selected. */
@Composable
private fun themingActions(
    model: ThemingViewModel,
    lampReady: Boolean,
    lamp: LampState,
    professional: Boolean,
): List<StackAction> = buildList {
    if (professional) {
        add(StackAction(SettingsIcons.Cancel, "Load Custom") { model.loadCustomPalette() })
        if (model.editingCustom) add(StackAction(SettingsIcons.Delete, "Clear Custom") { model.deleteCustomPalette() })
        // Duplicate Palette appears only while the custom palette is selected.
        if (model.selectedId == ThemingViewModel.CUSTOM_ID) add(
            StackAction(SettingsIcons.Copy, "Duplicate Palette") {
                model.duplicatePalette()
            },
        )
        add(StackAction(SettingsIcons.Download, "Export Palette") { model.exportPalette() })
        add(StackAction(SettingsIcons.Upload, "Import Palette") { model.importPalette() })
    }
    add(StackAction(SettingsIcons.LinkOn, "Pair Lamps") { model.pairLamps() })
    // Power and Delete Lamp appear only while this flag is true.
    if (lampReady) {
        // Power sends the opposite of the current lamp.on, so each tap toggles it.
        add(StackAction(SettingsIcons.Power, "Power", destructive = lamp.on) { model.setLampPower(!lamp.on) })
        add(StackAction(SettingsIcons.Delete, "Delete Lamp") { model.deleteLamp() })
    }
    // Edit Palette and Clear Custom never appear together; one shows only while editing and the
    // other only while not.
    if (!model.editingCustom) add(StackAction(SettingsIcons.Edit, "Edit Palette") { model.setEditingCustom(true) })
    if (model.selectedId != model.activeId) {
        // The selection applies only through this action.
        add(StackAction(SettingsIcons.Confirm, "Apply Palette") { model.applySelectedPalette() })
    }
}

package me.telnoro.mobile.ui.modals.types

/** What ModalManager can show over the screen. */
sealed interface ModalType {
    data class Loading(val message: String) : ModalType

    data class Error(
        val title: String,
        val message: String,
        val confirmText: String,
        val onConfirm: () -> Unit
    ) : ModalType
}

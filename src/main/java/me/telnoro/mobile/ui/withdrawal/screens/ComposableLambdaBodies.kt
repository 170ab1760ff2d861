/*
 * Defines three icon bodies, a back arrow, a check and a cross, once each. Each body is exposed
 * through one object per withdrawal screen that delegates to it with by, so both screens draw
 * identical icons. The objects have the raw function shapes that take a Composer and an Int, and
 * each INSTANCE getter returns the object itself.
 */
package me.telnoro.mobile.ui.withdrawal.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// The bodies of the withdrawal screens' shared lambdas. Each is a plain function object, not a
// composable lambda, so that composableLambdaInstance can call it with the arity it is declared with.
@Suppress("UNCHECKED_CAST")
private fun <T> Any.cast(): T = this as T

/**
 * The back icon takes no receiver, so it is a Function2 of Composer and Int, and callers pass the
 * current Composer and 0.
 */
private val backIcon: Function2<Composer, Int, Unit> =
    (@Composable fun() { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }).cast()
/**
 * The confirm and cancel icons take RowScope as their first argument, so they belong inside Row
 * content such as a Button's.
 */
private val confirmIcon: Function3<RowScope, Composer, Int, Unit> =
    (@Composable fun RowScope.() { Icon(Icons.Filled.Check, contentDescription = "Confirm") }).cast()
private val cancelIcon: Function3<RowScope, Composer, Int, Unit> =
    (@Composable fun RowScope.() { Icon(Icons.Filled.Close, contentDescription = "Cancel") }).cast()

/**
 * For both screens, the objects numbered 1, 2 and 3 delegate to the back, confirm and cancel
 * bodies in that order.
 */
internal object `ComposableSingletons$BeneficiaryFormScreenKt$1` : Function2<Composer, Int, Unit> by backIcon {
  val INSTANCE get() = this
}

internal object `ComposableSingletons$BeneficiaryFormScreenKt$2` : Function3<RowScope, Composer, Int, Unit> by confirmIcon {
  val INSTANCE get() = this
}

internal object `ComposableSingletons$BeneficiaryFormScreenKt$3` : Function3<RowScope, Composer, Int, Unit> by cancelIcon {
  val INSTANCE get() = this
}

internal object `ComposableSingletons$WithdrawalConfirmationScreenKt$1` : Function2<Composer, Int, Unit> by backIcon {
  val INSTANCE get() = this
}

internal object `ComposableSingletons$WithdrawalConfirmationScreenKt$2` : Function3<RowScope, Composer, Int, Unit> by confirmIcon {
  val INSTANCE get() = this
}

internal object `ComposableSingletons$WithdrawalConfirmationScreenKt$3` : Function3<RowScope, Composer, Int, Unit> by cancelIcon {
  val INSTANCE get() = this
}

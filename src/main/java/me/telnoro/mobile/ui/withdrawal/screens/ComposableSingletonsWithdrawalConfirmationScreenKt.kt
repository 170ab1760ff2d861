/*
 * Keeps the confirmation screen's three composable lambdas as shared instances, each wrapped by
 * composableLambdaInstance with a fixed key and false for tracking.
 */
package me.telnoro.mobile.ui.withdrawal.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the withdrawal confirmation screen; their bodies are the generated lambda classes.
internal object `ComposableSingletons$WithdrawalConfirmationScreenKt` {
  /**
   * composableLambdaInstance returns a ComposableLambda that can serve at several arities, and
   * this field is cast to the two-argument one.
   */
  val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-545491398, false,
      `ComposableSingletons$WithdrawalConfirmationScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
  
  val lambda_2: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(1350884979, false,
      `ComposableSingletons$WithdrawalConfirmationScreenKt$2`.INSTANCE)
  
  /**
   * Like lambda_2, typed with a RowScope receiver for row content slots.
   */
  val lambda_3: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(717412341, false,
      `ComposableSingletons$WithdrawalConfirmationScreenKt$3`.INSTANCE)
}

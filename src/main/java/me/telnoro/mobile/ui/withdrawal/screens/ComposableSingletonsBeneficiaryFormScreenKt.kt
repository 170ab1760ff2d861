/*
 * Holds three composable lambdas created once as object fields, so every use shares one instance
 * instead of building a new one on each composition.
 */
package me.telnoro.mobile.ui.withdrawal.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the beneficiary form screen; their bodies are the generated lambda classes.
internal object `ComposableSingletons$BeneficiaryFormScreenKt` {
  /**
   * Cast to the two-argument form, taking only the Composer and an Int, with no receiver.
   */
  val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(880556997, false,
      `ComposableSingletons$BeneficiaryFormScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
  
  /**
   * Typed with a RowScope receiver, so it fits slots whose content is laid out in a row.
   */
  val lambda_2: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(-1232218401, false,
      `ComposableSingletons$BeneficiaryFormScreenKt$2`.INSTANCE)
  
  val lambda_3: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(265045341, false,
      `ComposableSingletons$BeneficiaryFormScreenKt$3`.INSTANCE)
}

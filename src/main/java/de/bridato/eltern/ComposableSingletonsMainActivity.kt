package de.bridato.eltern

import androidx.compose.runtime.Composable

// Shared composable lambdas used by MainActivity.kt.
internal object ComposableSingletonsMainActivity {
  /**
   * This lambda is created once with the object and reused, so AppRoot is not wrapped again on
   * each composition.
   */
  val appRoot: @Composable () -> Unit = {
    AppRoot()
  }
}

/*
 * Calls the view model's switch with the fixed target "pm" and the current dry-run and confirm
 * flags, then passes the result to runJob.
 */
package com.velrafen.client.ui

import androidx.compose.runtime.MutableState

import com.velrafen.client.MainViewModel
import com.velrafen.client.core.DeployerClient

internal suspend fun deployerSwitch(runJob: (DeployerClient.Result) -> Unit,
		viewModel: MainViewModel, dryRun: MutableState<Boolean>,
		confirm: MutableState<Boolean>) {
	runJob(
		viewModel.deployerSwitch(
			"pm",
			dryRun.value,
			confirm.value
		)
	)
}

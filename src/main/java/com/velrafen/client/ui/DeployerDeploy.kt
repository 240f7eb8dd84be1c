/*
 * Calls the view model's deploy with the new IP, the project and both flags as they are at call
 * time, then passes the result to runJob.
 */
package com.velrafen.client.ui

import androidx.compose.runtime.MutableState

import com.velrafen.client.MainViewModel
import com.velrafen.client.core.DeployerClient

internal suspend fun deployerDeploy(runJob: (DeployerClient.Result) -> Unit,
		viewModel: MainViewModel, newIp: MutableState<String>,
		project: MutableState<String>, dryRun: MutableState<Boolean>,
		confirm: MutableState<Boolean>) {
	// Only newIp is trimmed; project is passed unchanged.
	runJob(
		viewModel.deployerDeploy(
			newIp.value.trim(),
			project.value,
			dryRun.value,
			confirm.value
		)
	)
}

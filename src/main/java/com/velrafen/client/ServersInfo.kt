/*
 * Immutable snapshot of probed hosts, primary, settings and addresses; every field has a default.
 */
package com.velrafen.client

data class ServersInfo(
	val hosts: List<ServerProbe> = emptyList(),
	val primary: String = "",
	val settings: ServerSettingsInfo = ServerSettingsInfo(),
	val serverEgressIp: String = "",
	val requestHost: String = "",
)

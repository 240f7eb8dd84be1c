package com.velrafen.client.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.velrafen.client.InstalledApp

/**
 * Сканер установленных приложений устройства.
 */
object InstalledApps {

    /**
     * Возвращает установленные приложения, которые есть в каталоге (по packageName)
     * или запускаемы (getLaunchIntentForPackage != null). Без дублей по пакету,
     * отсортированы по названию.
     *
     * @param catalogPackages пакеты каталога.
     */
    fun scan(
        context: Context,
        catalogPackages: Set<String> = emptySet()
    ): List<InstalledApp> {
        val pm = context.packageManager
        val self = context.packageName

        val raw: List<ApplicationInfo> = try {
            @Suppress("DEPRECATION")
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Throwable) {
            emptyList()
        }

        val seen = hashSetOf<String>()
        val out = mutableListOf<InstalledApp>()
        for (ai in raw) {
            val pkg = ai.packageName ?: continue
            if (pkg == self) continue
            // только то, что в каталоге или имеет launch-intent
            val inCatalog = pkg in catalogPackages
            val hasLaunch = try {
                pm.getLaunchIntentForPackage(pkg) != null
            } catch (_: Throwable) { false }

            if (!inCatalog && !hasLaunch) continue
            val label = try {
                ai.loadLabel(pm)?.toString()?.trim()
            } catch (_: Throwable) { null } ?: ""
            if (label.isBlank()) continue
            if (seen.add(pkg)) out += InstalledApp(label = label, packageName = pkg)
        }
        return out.sortedBy { it.label.lowercase() }
    }
}

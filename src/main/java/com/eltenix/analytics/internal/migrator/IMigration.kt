/*
 * Migrates stored data for a project; StateManager calls it once during construction.
 */
package com.eltenix.analytics.internal.migrator

import com.eltenix.analytics.internal.domain.Project

interface IMigration {
    fun migrateData(activeProject: Project)
}

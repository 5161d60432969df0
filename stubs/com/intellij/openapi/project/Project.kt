// Stand-in for the IDE platform's projects: only the default project is used here.
package com.intellij.openapi.project

class Project(val name: String)

class ProjectManager private constructor() {
  val defaultProject: Project = Project("default")

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}

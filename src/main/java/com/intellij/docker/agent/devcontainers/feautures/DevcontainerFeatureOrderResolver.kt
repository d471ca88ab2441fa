package com.intellij.docker.agent.devcontainers.feautures

/**
 * The algorithm gets a feature set and resolves all dependencies by building tree and returning them
 * in required order of install:
 * 1. We get an array of features based on the user devcontainers.json that have all paths as dependencies resolved.
 *    We get tuples of source feature and destination feature (A->B), where A depends on B.
 * 2. Now when we have a list of tuples, we build a graph and resolve all dependencies.
 * 3. We get a list of dependencies in reversed order, so we need to reverse it to get the correct order.
 * 4. We filter out features that are not required, so we keep only features that are in the original list,
 *    and discard all other implicit dependencies (for example feature could installsAfter feature B, but if B is not
 *    in the initial list, it shouldn't exist in output list).
 * 5. Next, we prioritize overridden features, so we put them in the beginning of the list.
 * 6. Next, we bump all standalone features that are not in the features list to the beginning.
 */
class DevcontainerFeatureOrderResolver(private val featureSet: DevcontainerFeatureSet) {

  private val idToFeature = mutableMapOf<String, DevcontainerFeature>()

  fun order(): List<DevcontainerFeature> {
    val graph = Graph()
    // build a graph of dependencies and map of features by id
    featureSet.features.forEach { feature ->
      val sourceId = feature.ref.dependencyId
      // Assigned unconditionally, so a listed feature replaces a placeholder created earlier by
      // another feature's installsAfter, whatever the list order.
      idToFeature[sourceId] = feature
      feature.config.installsAfter?.forEach { target ->
        val targetId = target.dependencyId
        // if we encounter an implicit dependency, we need to add it to the map
        if (!idToFeature.containsKey(targetId)) {
          val dummyFeature = DevcontainerFeature(
            target, DevcontainerFeature.FeatureConfig(target.id, isRequired = false)
          )
          idToFeature[targetId] = dummyFeature
        }
        // source depends on target
        graph.addEdge(sourceId, targetId)
      }
    }
    // get a reversed list of dependencies
    val dependencies = graph.topologicalSortWithCycleDetection()
    // The graph returns dependents before dependencies, and reversing puts dependencies first.
    // E.g. A installsAfter B gives [A, B], reversed to [B, A].
    val reversedDependencies = dependencies.reversed()
    // resolve dependencies
    val explicit = resolveDependencies(reversedDependencies)
    val prioritizeOverriden = prioritizeOverriden(explicit)

    return mergeWithStandalone(prioritizeOverriden)
  }

  // merge with standalone features that are not in the features list (they have been filtered out by resolveDependencies)
  private fun mergeWithStandalone(
    features: List<DevcontainerFeature>
  ): List<DevcontainerFeature> {
    val result = mutableListOf<DevcontainerFeature>()
    // Listed features absent from the ordered list, such as those with no installsAfter edge in
    // either direction, go first, even ahead of overridden features.
    result.addAll(featureSet.features.filter { it !in features })
    result.addAll(features)
    return result
  }

  /**
   * Return priority over

  "overrideFeatureInstallOrder": [
  "ghcr.io/devcontainers/features/common-utils",
  "ghcr.io/devcontainers/features/anaconda",
  "ghcr.io/devcontainers/features/docker-in-docker"
  ],
   */
  private fun prioritizeOverriden(byDependency: List<DevcontainerFeature>): List<DevcontainerFeature> {
    if (featureSet.overrideFeatureInstallOrder.isEmpty()) {
      return byDependency
    }
    val result = mutableListOf<DevcontainerFeature>()
    val overrideSet = featureSet.overrideFeatureInstallOrder.toSet()
    // Override ids come first in their listed order. Ids not in byDependency are skipped,
    // including standalone features.
    result.addAll(featureSet.overrideFeatureInstallOrder.mapNotNull { ovrId ->
      byDependency.firstOrNull {
        it.ref.dependencyId == ovrId
      }
    })
    result.addAll(byDependency.filter {
      it.ref.dependencyId !in overrideSet
    })
    return result
  }

  // returns only required dependencies that are in the features list, keeping their order;
  // implicit dependencies are not required, so they are dropped
  private fun resolveDependencies(list: List<String>): List<DevcontainerFeature> {
    val filteredFeatures = mutableListOf<DevcontainerFeature>()

    // find definitely required features
    for (dependencyName in list) {
      val feature = idToFeature[dependencyName] ?: continue
      // Placeholders for installsAfter targets have isRequired = false, so targets missing from
      // the feature list are dropped here.
      if (feature.config.isRequired) {
        filteredFeatures.add(feature)
      }
    }

    // discard all other indirect dependencies
    return filteredFeatures
  }

  /**
   * Extends Throwable, not Exception, so a catch of Exception does not stop it.
   */
  class CycleDetectionException(val node: String) : Throwable(node)

  class Graph {
    private val adjacencyList = mutableMapOf<String, MutableList<String>>()

    fun addEdge(source: String, destination: String) {
      adjacencyList.computeIfAbsent(source) { mutableListOf() }.add(destination)
    }

    fun topologicalSortWithCycleDetection(): List<String> {
      val visited = mutableMapOf<String, Boolean>()
      val recursionStack = mutableMapOf<String, Boolean>()
      val topologicalOrder = mutableListOf<String>()

      // mutableMapOf keeps insertion order, so the result is deterministic for a given feature
      // list.
      for (node in adjacencyList.keys) {
        if (!visited.getOrDefault(node, false)) {
          checkCyclicAndAdd(visited, recursionStack, topologicalOrder, node)
        }
      }
      topologicalOrder.reverse()

      return topologicalOrder
    }

    private fun checkCyclicAndAdd(
      visited: MutableMap<String, Boolean>,
      recursionStack: MutableMap<String, Boolean>,
      topologicalOrder: MutableList<String>,
      node: String
    ) {
      visited[node] = true
      recursionStack[node] = true

      adjacencyList[node]?.forEach { neighbor ->
        if (!visited.getOrDefault(neighbor, false)) {
          checkCyclicAndAdd(visited, recursionStack, topologicalOrder, neighbor)
        }
        else if (recursionStack.getOrDefault(neighbor, false)) {
          // Reports the node whose edge closes the cycle. For A->B->A started at A, that is B.
          throw CycleDetectionException(node)
        }
      }

      recursionStack[node] = false
      topologicalOrder.add(node)
    }
  }
}

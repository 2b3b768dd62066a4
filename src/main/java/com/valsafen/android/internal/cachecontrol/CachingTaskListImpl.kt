/*
 * Keeps caching tasks in insertion order, with an id map for lookup by id, and dispatches an added
 * or removed event only when the list actually changes.
 */
package com.valsafen.android.internal.cachecontrol

import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList
import com.valsafen.android.api.event.cache.tasklist.CachingTaskListEvent
import com.valsafen.android.internal.cacheevents.CachingTaskAddedEvent
import com.valsafen.android.internal.cacheevents.CachingTaskRemovedEvent
import com.valsafen.android.internal.eventdispatch.EventDispatcher2
import java.util.Collections
import java.util.Date

internal class CachingTaskListImpl<T: CachingTask> : EventDispatcher2<CachingTaskListEvent<*>>(), CachingTaskList {
    private val tasks = ArrayList<T>()
    private val taskById = LinkedHashMap<String, T>()

    fun add(cachingTask: T) {
        // A task whose id is already present is ignored without an event, so each id appears once.
        if (taskById.containsKey(cachingTask.id)) return

        tasks.add(cachingTask)
        taskById[cachingTask.id] = cachingTask
        dispatchEvent(CachingTaskAddedEvent(Date(), cachingTask))
    }

    override fun getTaskById(id: String): T? {
        return taskById[id]
    }

    fun remove(cachingTask: T) {
        // Removal matches the task in the list; a task that is not present changes nothing and
        // raises no event.
        if (!tasks.remove(cachingTask)) return

        taskById.remove(cachingTask.id)
        dispatchEvent(CachingTaskRemovedEvent(Date(), cachingTask))
    }

    override fun length(): Int {
        return tasks.size
    }

    override fun getItem(i: Int): T {
        return tasks[i]
    }

    override fun iterator(): MutableIterator<T> {
        // A read-only view, so calling remove on this iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(tasks).iterator()
    }

    fun asList(): List<T> {
        return Collections.unmodifiableList(tasks)
    }
}

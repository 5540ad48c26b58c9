/*
 * Callback a host implements to learn when a StudentsListFragment is added.
 */
package io.selronix.capture.activities.students

interface StudentsListFragmentInteractionListener {
    fun onFragmentAdded(fragment: StudentsListFragment)
}

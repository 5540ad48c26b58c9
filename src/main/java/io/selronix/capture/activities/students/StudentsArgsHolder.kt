/*
 * Joins ArgsHolder and GalleryArgsHolder into one type for student arguments.
 */
package io.selronix.capture.activities.students

import io.selronix.capture.common.ArgsHolder
import io.selronix.capture.common.GalleryArgsHolder

interface StudentsArgsHolder : ArgsHolder, GalleryArgsHolder

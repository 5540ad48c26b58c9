/*
 * Combines the argument, gallery and student holders and adds no members of its own.
 */
package io.selronix.capture.activities.capture

import io.selronix.capture.common.ArgsHolder
import io.selronix.capture.common.GalleryArgsHolder

interface StudentInfoArgsHolder : ArgsHolder, GalleryArgsHolder, StudentHolder

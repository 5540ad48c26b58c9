package io.selronix.capture.activities.students

import io.selronix.capture.UtilJava
import io.selronix.capture.database.Subject
import io.selronix.capture.getUniqueFile
import io.selronix.capture.toStringHHMMSS
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Subject.uploadName(jobName: String): String {

    // Pattern "hmmss" is a 12-hour clock with no padding on the hour, so 21:05:07 becomes "90507".
    val date = SimpleDateFormat("hmmss").format(Calendar.getInstance().time)
    // When accessId is null, id is used instead.
    return "$jobName - ${accessId ?: id} - $date"
}

fun Subject.fileWithUniqueName(directory: File, jobName: String): File? {

    // The name is passed through the FAT filename filter before the directory makes it unique.
    val name = UtilJava.buildValidFatFilename("$jobName - ${accessId ?: id} - ${mergedNameNoComma()} - ${Date().toStringHHMMSS()}")
    return directory.getUniqueFile(name)
}

fun Subject.mergedName(): String {

    // Both names null gives ""; one null gives the other alone.
    return if (lastName == null && firstName == null)
        ""
    else if (lastName == null)
        firstName!!
    else if (firstName == null)
        lastName!!
    else
        "$lastName, $firstName"
}

fun Subject.mergedNameNoComma(): String {

    // Same rules as mergedName, but a space separates the names because commas are not wanted in
    // file names.
    return if (lastName == null && firstName == null)
        ""
    else if (lastName == null)
        firstName!!
    else if (firstName == null)
        lastName!!
    else
        "$lastName $firstName"
}

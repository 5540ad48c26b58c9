package io.selronix.capture.database

import com.google.gson.InstanceCreator
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * Defaults let the creator build an instance. Keys absent from the JSON keep 0 or "".
 */
data class UserJobRelationship (
	var id: Int = 0,
	@SerializedName("job_id") var jobId: String = "",
	@SerializedName("user_id") var userId: String = ""
	)
{
	companion object {
		fun instanceCreator() : InstanceCreator<UserJobRelationship> {
			// Each call returns a new, default instance.
			return object : InstanceCreator<UserJobRelationship> {
				override fun createInstance(type: Type?): UserJobRelationship {
					return UserJobRelationship()
				}
			}
		}
	}
}

/*
 * Holds the signed-in user as a Room row and a Gson-mapped model, and defines the DAO that reads
 * and clears the user table. fromAuthResponse builds a user from a login response, and the
 * companion's instance creator gives Gson a default-filled object to fill in. encryptAccessToken
 * copies accessToken into the access_token column in encrypted form, and decryptAccessToken
 * restores it. The IOnlineModel overrides match users by id only.
 */
package io.selronix.capture.database

import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import com.google.gson.InstanceCreator
import com.google.gson.annotations.SerializedName

import io.selronix.capture.IOnlineModel
import io.selronix.capture.common.logNull
import io.selronix.capture.decryptString
import io.selronix.capture.encryptString
import io.selronix.capture.startup.AuthResponse

import java.lang.reflect.Type
import java.security.InvalidAlgorithmParameterException

/**
 * Private to this file, so the DAO queries below always target user_table.
 */
private const val TABLE_NAME = "user_table"

/**
 * Gson treats the dotted SerializedName values as literal keys, so they match a flat JSON object
 * rather than nested ones.
 */
@Entity(tableName = TABLE_NAME)
data class PDUser(

	@SerializedName("user.id")
	@PrimaryKey
	var id: String = "",

	@ColumnInfo(name = "studio_id")
	@SerializedName("studio.id")
	var studioId: String = "",

	@SerializedName("jwt")
	var accessToken: String = "",

	@ColumnInfo(name = "access_token")
	var encryptedAccessToken: String = "",

	@ColumnInfo(name = "is_selronix")
	@SerializedName("user.is_selronix")
	var isSelroNix: Boolean = false,

	@ColumnInfo(name = "first_name")
	@SerializedName("user.first_name")
	var firstName: String = "",

	@ColumnInfo(name = "last_name")
	@SerializedName("user.last_name")
	var lastName: String = "",

	@SerializedName("user.email")
	var email: String? = "",

	@SerializedName("user.phone")
	var phone: String? = "",

	@ColumnInfo(name = "created_at")
	@SerializedName("user.created_at")
	var createdAt: String = "",

	@ColumnInfo(name = "updated_at")
	@SerializedName("user.updated_at")
	var updatedAt: String = "",

	@ColumnInfo(name = "is_logged_in")
	var isLoggedIn: Boolean = false,

): IOnlineModel<PDUser> {

	companion object {
		/**
		 * Gson builds each instance through the all-defaults constructor, so keys missing from the
		 * JSON keep the defaults shown above.
		 */
		fun instanceCreator() = object : InstanceCreator<PDUser> {
			override fun createInstance(type: Type) = PDUser()
		}

		/**
		 * Returns null unless both user and studio are present. encryptedAccessToken stays empty
		 * and isLoggedIn stays false until the caller sets them.
		 */
		fun fromAuthResponse(authResponse: AuthResponse?): PDUser? {
			return authResponse?.user?.let { user ->
				authResponse.studio?.let { studio ->
					PDUser(
						id = user.id,
						studioId = studio.id,
						accessToken = authResponse.accessToken,
						isSelroNix = user.isSelronix,
						firstName = user.firstName,
						lastName = user.lastName,
						email = user.email,
						phone = user.phone,
						createdAt = user.createdAt,
						updatedAt = user.updatedAt,
						isLoggedIn = false
					)
				}
			}
		}
	}

	@Throws(InvalidAlgorithmParameterException::class)
	fun decryptAccessToken() {
		// If decryption yields null, the elvis return leaves accessToken unchanged after logNull
		// logs the call.
		accessToken = encryptedAccessToken.decryptString().logNull("decryptAccessToken()") ?: return
	}

	@Throws(InvalidAlgorithmParameterException::class)
	fun encryptAccessToken() {
		// If encryption yields null, the previous encryptedAccessToken is kept.
		encryptedAccessToken = accessToken.encryptString().logNull("encryptAccessToken()") ?: return
	}

	fun fullName(): String {
		// For example, "Ann" with lastName "Lee" gives "Ann Lee", and with an empty lastName gives
		// "Ann".
		return if (String.isNotEmpty(lastName)) "$firstName $lastName" else firstName
	}

	override fun copyModel(): PDUser = this.copy()

	/**
	 * Identity is the id alone, so two copies with different tokens still count as the same user.
	 */
	override fun isSameInstanceAs(other: PDUser): Boolean = id == other.id
	override fun isDiff(other: PDUser): Boolean = false
	override fun merge(other: PDUser) { }

}

@Dao
interface PDUserDao : IOnlineModelDao<PDUser> {

	@Query("DELETE FROM $TABLE_NAME")
	fun deleteAll()

	@Query("SELECT * FROM $TABLE_NAME")
	override fun fetchAll(): List<PDUser>

	/**
	 * If several rows have is_logged_in set, Room returns only the first one.
	 */
	@Query("SELECT * FROM $TABLE_NAME WHERE is_logged_in = 1")
	fun fetchLoggedIn(): PDUser?

	@Query("SELECT * FROM $TABLE_NAME WHERE id = :id")
	override fun fetchWithId(id: String): PDUser?

	@Query("SELECT EXISTS(SELECT * FROM $TABLE_NAME WHERE id = :id)")
	fun exists(id: String): Int
}

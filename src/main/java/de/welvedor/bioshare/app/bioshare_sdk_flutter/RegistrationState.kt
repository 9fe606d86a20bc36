package de.welvedor.bioshare.app.bioshare_sdk_flutter

import androidx.annotation.Keep

/**
 * Registration state
 *
 * @property code integer encoded state to transfer
 */
enum class RegistrationState(val code: Int) {
	UNREGISTERED(0),
    PENDING(1),
    ENROLLED(2),
    DECLINED(3),
    SIGNATURE(4),
    UNKONWN(5);

	companion object {
		@Keep fun from(value: Int): RegistrationState {
			// Throws NoSuchElementException for any code outside 0 to 5.
			return values().first { it.code == value }
		}
	}
}

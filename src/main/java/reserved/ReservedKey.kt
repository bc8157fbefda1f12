package reserved

/**
 * Keys of the user card that only the named setters of DTDUserCard may write; they do not count
 * towards the custom key limit.
 */
internal enum class ReservedKey(val value: String) {
    Name("name"),
    Email("email"),
    Phone("phone"),
    Photo("photo"),
    Gender("gender"),
    Age("age"),
    Cheater("cheater"),
    Tester("tester")
}

package dev.local.sunwindowdemo.features.suggestions

// Which sheet of the suggestion screen is open.
internal enum class SuggestionSheet { Bluetooth, Otp, Button }

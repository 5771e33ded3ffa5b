package flipboard.activities

/** The app's launcher screen (its start is written with the home screen). */
class LaunchActivity : FlipboardActivity()

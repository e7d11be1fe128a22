package norsanex.domain

import androidx.fragment.app.DialogFragment

/**
 * Shown once by DashboardFragment.checkSurvey, which nothing calls.
 */
class SurveyDialog : DialogFragment()

package unnamed

import com.aldedor.android.R

/**
 * The view ids that the screens look up, under the names of their layouts.
 */
object ViewIds {
    val actionButton = R.id.actionButton
    val backupDescription = R.id.backupDescription
    val backupSettingsItem = R.id.backupSettingsItem
    val backupSize = R.id.backupSize
    val btnContinue = R.id.btnContinue
    val calendarsProgress = R.id.calendarsProgress
    val calendarsStatus = R.id.calendarsStatus
    val calendarsSwitch = R.id.calendarsSwitch
    val cancelButton = R.id.cancelButton
    val cbChargeOnly = R.id.cbChargeOnly
    val cbWifiOnly = R.id.cbWifiOnly
    val changePasscodeRow = R.id.changePasscodeRow
    val contactsProgress = R.id.contactsProgress
    val contactsStatus = R.id.contactsStatus
    val contactsSwitch = R.id.contactsSwitch
    val coordinatorLayout = R.id.coordinatorLayout
    val descriptionView = R.id.descriptionView
    val deviceList = R.id.deviceList
    val deviceName = R.id.deviceName
    val dialogTitle = R.id.dialogTitle
    val eraseDataSwitch = R.id.eraseDataSwitch
    val extraOptionCheckBox = R.id.extraOptionCheckBox
    val fragmentTitle = R.id.fragmentTitle
    val importNoticeText = R.id.importNoticeText
    val logoutButton = R.id.logoutButton
    val messageView = R.id.messageView
    val messagesProgress = R.id.messagesProgress
    val messagesStatus = R.id.messagesStatus
    val messagesSwitch = R.id.messagesSwitch
    val onlineDrivesButton = R.id.onlineDrivesButton
    val optionCheckBox = R.id.optionCheckBox
    val passcodeItem = R.id.passcodeItem
    val passcodeLockSwitch = R.id.passcodeLockSwitch
    val passcodeSwitch = R.id.passcodeSwitch
    val photosProgress = R.id.photosProgress
    val photosStatus = R.id.photosStatus
    val photosSwitch = R.id.photosSwitch
    val privacyPolicyItem = R.id.privacyPolicyItem
    val publicLinksButton = R.id.publicLinksButton
    val requirePasscodeImmediatelySwitch = R.id.requirePasscodeImmediatelySwitch
    val restoreImportItem = R.id.restoreImportItem
    val saveButton = R.id.saveButton
    val snapshotDate = R.id.snapshotDate
    val snapshotSelector = R.id.snapshotSelector
    val snapshotTime = R.id.snapshotTime
    val startButton = R.id.startButton
    val swCalendars = R.id.swCalendars
    val swContacts = R.id.swContacts
    val swMessages = R.id.swMessages
    val swPhotos = R.id.swPhotos
    val swVideos = R.id.swVideos
    val swipeContainer = R.id.swipeContainer
    val termsOfServiceItem = R.id.termsOfServiceItem
    val tietEmail = R.id.tietEmail
    val tietLanguage = R.id.tietLanguage
    val tietPassword = R.id.tietPassword
    val tietPhone = R.id.tietPhone
    val tietUserName = R.id.tietUserName
    val titleView = R.id.titleView
    val toolbar = R.id.toolbar
    val toolbarTitle = R.id.toolbarTitle
    val treeLoadingProgress = R.id.treeLoadingProgress
    val tvCalendarsStatus = R.id.tvCalendarsStatus
    val tvContactsStatus = R.id.tvContactsStatus
    val tvMessagesStatus = R.id.tvMessagesStatus
    val tvPhotosStatus = R.id.tvPhotosStatus
    val tvTitle = R.id.tvTitle
    val tvVideosStatus = R.id.tvVideosStatus
    val tvWelcomeHint = R.id.tvWelcomeHint
    val usedStorage = R.id.usedStorage
    val versionText = R.id.versionText
    val videosProgress = R.id.videosProgress
    val videosStatus = R.id.videosStatus
    val videosSwitch = R.id.videosSwitch
    val wvLegal = R.id.wvLegal
}

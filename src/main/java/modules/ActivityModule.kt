/*
 * Maps a requested presenter type to an implementation. Most branches build a new presenter on
 * each call from the application component's data manager and scheduler provider, and some also
 * take its composite disposable. The EventTracker branch returns that Kotlin object itself, so
 * every request gets the same instance. An unlisted type yields null, so the injecting side must
 * handle null. The activity decides between two presenters for mvp.MvpPresenter, and its
 * application supplies the offline manager.
 */
package modules

import androidx.appcompat.app.AppCompatActivity
import base.AnnouncementPresenterBase
import base.OnlinePayView
import base.UserDetailsPresenter
import co.valmera.app.ValmeraApplication
import components.ApplicationComponent

/**
 * Builds what one activity's screens inject beyond the application graph: the presenters. A
 * presenter is bound by adding a branch `PresenterInterface::class.java -> Implementation(...)`.
 */
class ActivityModule(private val activity: AppCompatActivity) {

    /**
     * Matching uses Class equality in a when, so only the exact keys listed match. A subclass, or
     * an implementation class passed as the key, gets null.
     */
    fun provide(type: Class<*>, app: ApplicationComponent): Any? = when (type) {
        // Live class: the attribution tracker the live screen injects
        analytics.EventTracker::class.java -> analytics.EventTracker
        // The announcement base type is served by a UserDetailsPresenter typed to OnlinePayView.
        // It is built with the data manager only, without a scheduler provider.
        AnnouncementPresenterBase::class.java -> UserDetailsPresenter<OnlinePayView>(app.dataManager())
        chatoptions.Presenter::class.java ->
            chatoptions.OptionsPresenter<chatoptions.OptionsView>(app.dataManager(), app.schedulerProvider())
        // parent.MvpPresenter and mvp.MvpPresenter share a simple name but are different keys; the
        // package decides the branch.
        parent.MvpPresenter::class.java ->
            parent.AddEditParentPresenter<parent.AddEditParentView>(app.dataManager(), app.schedulerProvider())
        // This is the only key with two outcomes. An activity implementing TestPerformanceView
        // gets the test performance presenter. Any other activity gets SettingsPresenter, which
        // also takes the application cast to ValmeraApplication.
        mvp.MvpPresenter::class.java -> if (activity is mvp.TestPerformanceView)
            mvp.TestPerformancePresenter<mvp.TestPerformanceView>(app.dataManager(), app.schedulerProvider())
        else mvp.SettingsPresenter<mvp.MvpView>(
            activity.application as ValmeraApplication, app.dataManager(), app.schedulerProvider())
        grading.CustomGradingMvpPresenter::class.java ->
            grading.CustomGradingPresenter<grading.CustomGradingMvpView>(app.dataManager(), app.schedulerProvider())
        smsrechargemvp.Presenter::class.java ->
            smsrechargemvp.RechargePresenter<smsrechargemvp.RechargeView>(app.dataManager(), app.schedulerProvider())
        homeworkdetail.HomeworkDetailPresenter::class.java -> homeworkdetail.StudentHomeworkPresenter<homeworkdetail.HomeworkDetailView>(
            app.dataManager(), app.schedulerProvider())
        presentation.TestStatsPresenter::class.java ->
            presentation.StoreTestStatsPresenter<presentation.TestStatsView>(app.dataManager(), app.schedulerProvider())
        // Fees: the fee-structure template, the fee record form (its committed presenter), the caretaker's tutors
        feestructure.FeeStructurePresenter::class.java -> feestructure.FeeStructurePresenterImpl<feestructure.FeeStructureView>(
            app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        // This branch and the next one also pass app.compositeDisposable() to the presenter, as
        // the fee structure branch above does.
        mvp.FeeRecordMvpPresenter::class.java ->
            co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordPresenter<mvp.FeeRecordMvpView>(
                app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        pe.CaretakerTutorsMvpPresenter::class.java ->
            co.valmera.app.ui.tutor.feemanagement.CaretakerTutorsPresenter<pe.CaretakerTutorsMvpView>(
                app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        // Tutor homework: its screen (the committed Java presenter itself) and the student picker
        co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailPresenter::class.java ->
            co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailPresenter<homework.HomeworkView>(
                app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        ic.HomeworkStudentPresenter::class.java ->
            ic.SelectStudentPresenter<ic.HomeworkStudentView>(app.dataManager(), app.schedulerProvider())
        couponselection.Presenter::class.java -> couponselection.CouponPresenter<couponselection.CouponStudentSelectionView>(
            app.dataManager(), app.schedulerProvider())
        announcement.AnnouncementPresenter::class.java ->
            announcement.AnnouncementPreviewPresenter<announcement.AnnouncementView>(app.dataManager(), app.schedulerProvider())
        // BatchStudentsPresenter is built without a view type argument, unlike the presenters
        // around it.
        co.valmera.app.ui.tutor.batchdetails.students.StudentsPresenter::class.java ->
            co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsPresenter(app.dataManager(), app.schedulerProvider())
        // Store: bundle purchase and recommending a course
        bundlecourse.RecommendBundleCoursePresenter::class.java ->
            bundlecourse.RecommendBundleCoursePresenter<bundlecourse.RecommendBundleCourseView>(app.dataManager(), app.schedulerProvider())
        // Key and implementation are the same class here, as for RecommendBundleCoursePresenter
        // above.
        recommendcourse.RecommendCoursePresenter::class.java ->
            recommendcourse.RecommendCoursePresenter<recommendcourse.RecommendCourseView>(app.dataManager(), app.schedulerProvider())
        editmarksmvp.MvpPresenter::class.java ->
            editmarksmvp.EditMarksPresenter<editmarksmvp.EditMarksView>(app.dataManager(), app.schedulerProvider())
        testupdate.UpdateTestPresenter::class.java ->
            testupdate.TestEditPresenter<testupdate.UpdateTestView>(app.dataManager(), app.schedulerProvider())
        // TestTimingsPresenter is typed to Any and receives only the data manager.
        timings.TimingsPresenter::class.java -> timings.TestTimingsPresenter<Any>(app.dataManager())
        // Enquiries: one enquiry's details
        je.EnquiryDetailsPresenter::class.java -> je.EnquiryDetailsPresenter<je.EnquiryDetailsView>(
            app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        // Timetable: a batch's class, an event
        xd.CreateClassPresenter::class.java -> xd.CreateClassPresenterImpl<xd.CreateClassView>(app.dataManager(), app.schedulerProvider())
        // CreateEventPresenterImpl also takes the composite disposable, unlike
        // CreateClassPresenterImpl just before it.
        events.CreateEventPresenter::class.java -> events.CreateEventPresenterImpl<events.CreateEventView>(
            app.dataManager(), app.schedulerProvider(), app.compositeDisposable())
        // Study material: one folder's attachments
        mvp.FolderDetailPresenter::class.java -> mvp.FolderDetailPresenterImpl<mvp.FolderDetailView>(app.dataManager(), app.schedulerProvider())
        // Notifications: compose and edit, one notification's detail, the landing screens
        mvp.NotificationsMvpPresenter::class.java -> mvp.NotificationsPresenter<mvp.NotificationsMvpView>(app.dataManager(), app.schedulerProvider())
        // The key names only DetailPresenter, so it is matched by its package mvp together with
        // the other notification keys.
        mvp.DetailPresenter::class.java -> mvp.NotificationDetailPresenter<mvp.NotificationDetailView>(app.dataManager(), app.schedulerProvider())
        mvp.LandingPresenter::class.java -> mvp.LandingScreensPresenter<mvp.LandingView>(app.dataManager(), app.schedulerProvider())
        // Notifications: the batches/courses to send to, or to make a video template for
        mvp.NotificationRecipientsDetailsMvpPresenter::class.java ->
            mvp.NotificationRecipientsDetailsPresenter<mvp.NotificationRecipientsDetailsMvpView>(app.dataManager(), app.schedulerProvider())
        // Offline downloads: the downloaded courses, a course's files
        b8.OfflineDownloadPresenter::class.java ->
            b8.OfflineDownloadPresenter<b8.OfflineDownloadView>((activity.application as ValmeraApplication).getOfflineManager())
        // DownloadFilesPresenter takes both the data manager and ValmeraApplication's offline
        // manager. The offline download presenter above takes only the offline manager.
        downloads.DownloadFilesPresenter::class.java -> downloads.DownloadFilesPresenter<downloads.DownloadFilesView>(
            app.dataManager(), (activity.application as ValmeraApplication).getOfflineManager())
        // Chat: group chats, and the chat window's presenter from its committed factory
        chat.ChatPresenter::class.java -> chat.ChatPresenterImpl<chat.ChatView>(app.dataManager(), app.schedulerProvider())
        // ChatWindowPresenter_Factory.create receives the three lambdas as providers. get() then
        // builds the presenter from them, and that presenter is returned.
        co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter::class.java ->
            co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter_Factory.create<co.valmera.app.ui.common.chat.chatwindow.ChatWindowMvpView>(
                { app.dataManager() }, { app.schedulerProvider() }, { app.compositeDisposable() }).get()
        else -> null
    }
}

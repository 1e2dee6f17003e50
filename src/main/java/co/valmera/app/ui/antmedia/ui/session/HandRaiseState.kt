package co.valmera.app.ui.antmedia.ui.session

/** A hand raise's state; the names are the values carried in the peers' metadata and messages. */
enum class HandRaiseState { HR_NONE, HR_REQ, HR_ACC, HR_REQ_WITHDRAW, HR_REQ_ACC_WITHDRAW, HR_REQ_REJ, HR_DEACT }

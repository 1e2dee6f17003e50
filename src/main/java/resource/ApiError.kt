package resource

import co.valmera.app.data.network.retrofit.RetrofitException

/** A failed server call as a [Resource] carries it; [exception] holds the HTTP details. */
class ApiError(val exception: RetrofitException?) : Exception(exception?.getErrorMessage(), exception)

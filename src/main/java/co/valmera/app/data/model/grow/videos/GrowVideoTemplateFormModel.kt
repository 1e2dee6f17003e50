package co.valmera.app.data.model.grow.videos

/** The answer to a template form request: the form to fill in. */
class GrowVideoTemplateFormModel {
    var videoTemplateFormModel: TemplateForm? = null
}

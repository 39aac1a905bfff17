// Renders the view app/views/page.gt; ?format=json renders the JSON view instead.
def onGET() {
    def people = [[name: 'Ann', age: 31], [name: 'Bob', age: 42]]
    if (request.params.format == 'json') {
        request.view = 'JSON'
        zput('/request/json/output', [people: people])
    } else {
        request.view = 'page.gt'
        zput('/request/people', people)
    }
    render()
}

// REST collection /resources/people, stored in the app zone as /app/people (a map id -> person).
def people() { zget('/app/people') ?: [:] }

def onList() {
    request.view = 'JSON'
    zput('/request/json/output', people().values() as List)
    render()
}

def onRetrieve() {
    def person = people()[request.params.peopleId]
    if (person == null) { request.status = 404; return }
    request.view = 'JSON'
    zput('/request/json/output', person)
    render()
}

def onCreate() {
    def all = people()
    def id = String.valueOf((all.keySet().collect { it as int }.max() ?: 0) + 1)
    all[id] = [id: id, name: request.params.name]
    zput('/app/people', all)
    request.status = 201
    zput('/request/headers/out/Location', getAbsoluteUri('/resources/people/' + id))
    println id
}

def onDelete() {
    def all = people()
    request.status = all.remove(request.params.peopleId) != null ? 204 : 404
    zput('/app/people', all)
}

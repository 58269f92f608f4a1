-- Script of the characters (key "Character").

local OPEN = DispatcherMessageType("OPEN")
local CLOSE = DispatcherMessageType("CLOSE")

-- A door that has opened or closed for this character lets it walk on. Returns true when the
-- message is consumed here; every other message goes on to the character's state machine.
function handleDispatcherMessage(character, msg)
	if msg.message == OPEN or msg.message == CLOSE then
		character.movementBlockedByFurniture = false
		return true
	end
	return false
end

-- An employee on a project task with a desk of its own moves the task on for all its time at work
-- (the time the project books as work time): calculateWorkProgress(3, "energy") / 2 an hour, the
-- rate of the estimate the game shows, where one second of delta is 20 game minutes. Each point of
-- progress adds its quality: the employee's work quality, plus 5 for each level the employee has
-- above the task's, at most 100. A task with active issues (unresolved or processing) is obstructed:
-- it moves on again once its issues are resolved.
function addWorkProgress(character, delta)
	local task = character:getProjectTask()
	if task == nil or task:isCompleted() or task:hasActiveIssues() or not character:hasWorkChair() then
		return
	end
	local progress = task:getProgress()
	task:addProgress(character:calculateWorkProgress(delta, {"energy"}) / 2)
	local level = character:getJobLevel(task:getJob():getId()) - task:getLevel()
	task:addTotalQuality((task:getProgress() - progress) * math.min(100, character:getStat("work_quality") + level * 5))
end

-- An employee earns a day's wage on each working day (Monday to Friday); the company pays what is
-- owed at the end of its finance period, the week.
function dayHasChanged(character, previousDateTime, newDateTime)
	if character:isEmployed() and not newDateTime:isWeekend() then
		character.unpaidWorkWage = character.unpaidWorkWage + character:getWage()
		character:addToFinances(character:getWage())
	end
end

local function closePopup(screen)
	if screen.popup ~= nil then
		screen.popup:close()
	end
end

-- The character's menu (map tile or staff list): the player's staff can be moved, a recruiter can
-- be sent headhunting, the boss opens the company's personalization and everyone's backpack can
-- be opened.
function addQuickmenuButtons(quickmenu, character)
	local company = character:getCompany()
	if company == nil or company:getId() ~= Level():getPlayerCompany():getId() or character:isDead() then
		return
	end
	if company.uiVariables.canMoveStaff then
		quickmenu:addButton("staff", T("Move"), character:generateButtonListener("Character", "moveCharacter"))
	end
	if character:getJobLevel("recruiter") > 0 then
		quickmenu:addButton("headhunt", T("Headhunt"), character:generateButtonListener("Character", "headhunt"))
	end
	if character:jobIs("boss") then
		quickmenu:addButton("edit", T("Personalize"), character:generateButtonListener("Character", "personalize"))
	end
	quickmenu:addButton("box", T("Backpack"), character:generateButtonListener("Character", "openBackpack"))
end

-- Picks the character up; the next tap on a free tile puts it there.
function moveCharacter(character)
	local screen = MapScreen()
	closePopup(screen)
	screen:startMoveCharacter(character)
end

-- The dialog stores the target on the recruiter and spends the company's experience; the level
-- script turns the target into a CV at the next day.
function headhunt(character)
	local screen = MapScreen()
	luajava.newInstance("eu.valvavia.officemanagement101.menu.HeadhuntDialog", screen.uiPopupTable, character, screen):show()
end

function personalize(character)
	MapScreen():openPersonalizationPopup(character:getCompany())
end

-- What the character carries, such as paperwork for the issue resolvers.
function openBackpack(character)
	MapScreen():openBackpackPopup(character)
end

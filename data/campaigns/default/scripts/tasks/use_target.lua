-- Behaviour tree leaf "use_target": does the activity the idle state chose, on the spot reached.
-- "work": sits at the work chair working for an hour of game time, tiring it a little (the project
-- task moves on for all the time at work, see the character script's addWorkProgress). "coffee",
-- "water", "food": uses the machine, which restores
-- energy and settles the need. "toilet": uses the toilet and settles the need. "resolve": an issue
-- resolver works on the issues of the furniture beside it (processing, then resolved) and takes
-- resolved paperwork away. "wait": stands a moment.
-- At the end of a work round the staff leave the paperwork they carry beside them, and now and
-- then a round makes new paperwork with an issue for the issue resolvers.

local ANIMATION_IDLE = 0
local ANIMATION_WORKING = 3
local ANIMATION_PRESS_BUTTON = 4
local ANIMATION_SITTING_ON_TOILET = 5

-- Seconds of delta (20 game minutes each) every activity takes.
local SECONDS = {work = 3, coffee = 1, water = 1, food = 2, toilet = 1.5, resolve = 2, wait = 1}
-- Energy each activity restores; working uses one point per 20 game minutes, down to MIN_ENERGY.
local ENERGY = {coffee = 25, water = 10, food = 40}
local MIN_ENERGY = 10
local PAPERWORK_CHANCE = 0.1

-- Sets the issues of the furniture beside the character from one state to another; resolved
-- paperwork is taken away.
local function advanceIssues(character, from, to)
	local furniture = character:getMap():getFurniture()
	local items = furniture:getFurnitureWithActiveIssuesWithinRadius(character.x, character.y, math.floor(character.storyNum), 2)
	for i = 0, items.size - 1 do
		local item = items:get(i)
		local issues = item:getIssues()
		for j = 0, issues.size - 1 do
			if issues:get(j):isState(from) then
				issues:get(j):setState(to)
			end
		end
		if to == "resolved" and item.id == "small_paperwork" then
			furniture:removeFurniture(item)
		end
	end
end

local function finishWork(character)
	if math.random() < PAPERWORK_CHANCE then
		local paperwork = character:addToBackpack("objects", "small_paperwork")
		if paperwork ~= nil then
			paperwork:addIssue(IssueManager():newIssue())
			paperwork:setCompany(character:getCompany())
		end
	end
	character:dropIssuesFromBackpack()
end

function run(task, state, character, delta)
	local activity = character:getString("activity", "wait")

	if activity == "work" then
		if not character:isAtWorkChair() then
			task:taskFail()
			return
		end
		character:setAnimation(ANIMATION_WORKING)
		if character:getStat("energy") > MIN_ENERGY then
			character:subStat("energy", delta)
		end
	elseif activity == "toilet" then
		character:setAnimation(ANIMATION_SITTING_ON_TOILET)
	elseif activity == "resolve" then
		character:setAnimation(ANIMATION_PRESS_BUTTON)
		advanceIssues(character, "unresolved", "processing")
	elseif activity == "wait" then
		character:setAnimation(ANIMATION_IDLE)
	else
		character:setAnimation(ANIMATION_PRESS_BUTTON)
	end

	if task.runTime < SECONDS[activity] then
		task:taskRunning()
		return
	end

	if ENERGY[activity] ~= nil then
		character:addStat("energy", ENERGY[activity])
	end
	if activity == "work" then
		finishWork(character)
	elseif activity == "resolve" then
		advanceIssues(character, "processing", "resolved")
	elseif activity ~= "wait" then
		character:setFloat("need_" .. activity, 0)
	end
	character:setAnimation(ANIMATION_IDLE)
	task:taskSuccess()
end

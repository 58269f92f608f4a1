-- Behaviour tree leaf "use_target": does the activity the idle state chose, on the spot reached.
-- "work": sits at the work chair working for an hour of game time, moving the character's project
-- task on and tiring it a little. "coffee", "water", "food": uses the machine, which restores
-- energy and settles the need. "toilet": uses the toilet and settles the need. "wait": stands a
-- moment.

local ANIMATION_IDLE = 0
local ANIMATION_WORKING = 3
local ANIMATION_PRESS_BUTTON = 4
local ANIMATION_SITTING_ON_TOILET = 5

-- Seconds of delta (20 game minutes each) every activity takes.
local SECONDS = {work = 3, coffee = 1, water = 1, food = 2, toilet = 1.5, wait = 1}
-- Energy each activity restores; working uses one point per 20 game minutes, down to MIN_ENERGY.
local ENERGY = {coffee = 25, water = 10, food = 40}
local MIN_ENERGY = 10

function run(task, state, character, delta)
	local activity = character:getString("activity", "wait")

	if activity == "work" then
		if not character:isAtWorkChair() then
			task:taskFail()
			return
		end
		character:setAnimation(ANIMATION_WORKING)
		character:addWorkProgress(delta)
		if character:getStat("energy") > MIN_ENERGY then
			character:subStat("energy", delta)
		end
	elseif activity == "toilet" then
		character:setAnimation(ANIMATION_SITTING_ON_TOILET)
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
	if activity ~= "work" and activity ~= "wait" then
		character:setFloat("need_" .. activity, 0)
	end
	character:setAnimation(ANIMATION_IDLE)
	task:taskSuccess()
end

-- Goal "hire_staff" (key "goal_hire_staff"): the player company has four employees.

local STAFF_NEEDED = 4
local REWARD = 5000

local function check(goal)
	if goal:getCompany():getEmployees().size >= STAFF_NEEDED then
		goal:complete()
	end
end

function isCompleted(goal)
	check(goal)
end

function update(goal, delta)
	if not goal:getIsCompleted() then
		check(goal)
	end
end

-- The reward is paid when the narrative shows it.
function onCompletion(goal, timesCompleted)
	goal:getLevel():addNarrative({
		T("Well done, the team has grown to four people! Here is a bonus to keep the office running.")
			.. "<MONEY_ADD:" .. REWARD .. ">",
	}, false)
end

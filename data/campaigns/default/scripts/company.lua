-- Script of the companies (key "Company").

-- The player's starting staff: the boss at the boss position, the others at the map entrance, from
-- where they walk in.
local STARTING_STAFF = {"boss", "engineer", "designer"}

local function spawnPosition(map, job)
	local positions = map:getSpecialLocations(4)
	if job ~= "boss" or positions.size == 0 then
		positions = map:getSpecialLocations(0)
	end
	if positions.size == 0 then
		positions = map:getSpecialLocations(1)
	end
	if positions.size == 0 then
		return nil
	end
	return positions:get(0)
end

-- A delivered contract improves relations with its client by a tenth of the project's quality, in
-- whole points.
function projectSubmitted(company, project)
	if project:hasClientCompany() then
		company:addToRelationship(project:getClientCompany(), math.floor(project:getProjectQuality() / 10 + 0.5))
	end
end

-- Hired on the first update, once the company is set up on the map.
function update(company, delta)
	if company:getBoolean("starting_staff_hired") or company:getId() ~= company:getLevel():getPlayerCompany():getId() then
		return
	end
	company:setBoolean("starting_staff_hired", true)
	local map = company:getMap()
	for _, job in ipairs(STARTING_STAFF) do
		local position = spawnPosition(map, job)
		if position ~= nil then
			local cv = company:getLevel():getCvCharacters():generateRandomWithJob(1, job)
			map:getCharacters():addCharacterFromCV(position.x, position.y, position.storyNum, cv, company)
		end
	end
end

-- Each manager and project manager without a task brings in one new client contract a day; the
-- projects popup lists it until it is taken or expires.
function dayHasChanged(company, previousDateTime, newDateTime)
	for _, job in ipairs({"manager", "project_manager"}) do
		local managers = company:getEmployeesByJob(job)
		for i = 0, managers.size - 1 do
			local manager = managers:get(i)
			if not manager:isAssignedToAny() and company:getLevel():getNonPlayerCompanies().size > 0 then
				company:addRandomContract(manager)
			end
		end
	end
end

-- What each upgrade of data/presets/upgrades.json unlocks: a furniture level or a room.
local UPGRADE_FURNITURE_LEVELS = {furniture1 = 1, furniture2 = 2, furniture3 = 3, furniture4 = 4}
local UPGRADE_ROOMS = {lab = "lab", conference = "conference"}

-- A new company has the lowest furniture level and none of the upgrades' rooms.
function init(company)
	company:setMaxFurnitureLevel(1)
	for _, room in pairs(UPGRADE_ROOMS) do
		company:disableRoomBase(room)
	end
end

function activateUpgrade(company, upgrade)
	local id = upgrade:getId()
	if UPGRADE_FURNITURE_LEVELS[id] ~= nil then
		company:setMaxFurnitureLevel(UPGRADE_FURNITURE_LEVELS[id])
	elseif UPGRADE_ROOMS[id] ~= nil then
		company:enableRoomBase(UPGRADE_ROOMS[id])
	end
end
